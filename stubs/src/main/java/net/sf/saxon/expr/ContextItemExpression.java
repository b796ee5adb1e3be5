// Stand-in for the engine's context item expression.
package net.sf.saxon.expr;

public class ContextItemExpression extends Expression {
    public ContextItemExpression() {
    }
}
