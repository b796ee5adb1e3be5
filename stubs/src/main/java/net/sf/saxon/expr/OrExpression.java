// Stand-in for the engine's or expression.
package net.sf.saxon.expr;

public class OrExpression {
}
