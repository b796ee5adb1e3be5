// Stand-in for the engine's boolean expression.
package net.sf.saxon.expr;

/**
 * listAndComponents flattens nested and-expressions, depth-first, left to right.
 */
public abstract class BooleanExpression extends BinaryExpression {
    public BooleanExpression(Expression p1, int operator, Expression p2) {
        super(p1, operator, p2);
    }

    public static void listAndComponents(Expression exp, java.util.List<Expression> list) {
        if (exp instanceof AndExpression) {
            for (Operand o : exp.operands()) {
                listAndComponents(o.getChildExpression(), list);
            }
        } else {
            list.add(exp);
        }
    }
}
