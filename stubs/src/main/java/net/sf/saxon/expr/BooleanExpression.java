// Stand-in for the engine's boolean expression.
package net.sf.saxon.expr;

public class BooleanExpression {
}
