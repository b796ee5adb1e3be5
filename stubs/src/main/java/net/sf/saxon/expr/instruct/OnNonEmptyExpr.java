// Stand-in for the engine's on non empty expr.
package net.sf.saxon.expr.instruct;

public class OnNonEmptyExpr {
}
