// Stand-in for the engine's choose.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class Choose extends Instruction {
    private final Expression[] conditions;
    private final Expression[] actions;

    public Choose(Expression[] conditions, Expression[] actions) {
        this.conditions = conditions;
        this.actions = actions;
    }

    public static final net.sf.saxon.expr.OperandRole CHOICE_ACTION = new net.sf.saxon.expr.OperandRole(
            net.sf.saxon.expr.OperandRole.IN_CHOICE_GROUP, net.sf.saxon.expr.OperandUsage.TRANSMISSION,
            net.sf.saxon.value.SequenceType.ANY_SEQUENCE);

    public int size() {
        return conditions.length;
    }

    public Expression getAction(int i) {
        return actions[i];
    }

    public Expression getCondition(int i) {
        return conditions[i];
    }

    public Iterable<net.sf.saxon.expr.Operand> conditions() {
        java.util.List<net.sf.saxon.expr.Operand> list = new java.util.ArrayList<>();
        for (Expression condition : conditions) {
            list.add(new net.sf.saxon.expr.Operand(this, condition));
        }
        return list;
    }

    /**
     * Always throws UnsupportedOperationException here, whereas Saxon returns one boolean
     * evaluator per condition.
     */
    public net.sf.saxon.expr.elab.BooleanEvaluator[] getConditionEvaluators() {
        throw new UnsupportedOperationException("Choose.getConditionEvaluators");
    }
}
