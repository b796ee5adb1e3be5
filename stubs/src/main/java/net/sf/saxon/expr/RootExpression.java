// Stand-in for the engine's root expression.
package net.sf.saxon.expr;

public class RootExpression extends Expression {
    public RootExpression() {
    }
}
