// Stand-in for the engine's first item expression.
package net.sf.saxon.expr;

public class FirstItemExpression extends UnaryExpression {
    public FirstItemExpression(Expression base) {
        super(base);
    }

    public static Expression makeFirstItemExpression(Expression base) {
        return new FirstItemExpression(base);
    }
}
