// Stand-in for the engine's comparison expression.
package net.sf.saxon.expr;

public class ComparisonExpression {
}
