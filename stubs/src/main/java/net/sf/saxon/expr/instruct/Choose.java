// Stand-in for the engine's choose.
package net.sf.saxon.expr.instruct;

public class Choose {
}
