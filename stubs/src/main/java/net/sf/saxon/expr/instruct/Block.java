// Stand-in for the engine's block.
package net.sf.saxon.expr.instruct;

public class Block {
}
