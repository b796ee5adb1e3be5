// Stand-in for the engine's subscript expression.
package net.sf.saxon.expr;

public class SubscriptExpression {
}
