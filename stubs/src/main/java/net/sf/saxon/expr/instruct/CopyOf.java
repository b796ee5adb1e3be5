// Stand-in for the engine's copy of.
package net.sf.saxon.expr.instruct;

public class CopyOf {
}
