// Stand-in for the engine's conditional block.
package net.sf.saxon.expr.instruct;

public class ConditionalBlock {
}
