// Stand-in for the engine's instance of expression.
package net.sf.saxon.expr;

public class InstanceOfExpression {
}
