// Stand-in for the engine's on empty expr.
package net.sf.saxon.expr.instruct;

public class OnEmptyExpr {
}
