// Stand-in for the engine's and expression.
package net.sf.saxon.expr;

public class AndExpression {
}
