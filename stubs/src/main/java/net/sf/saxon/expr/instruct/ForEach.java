// Stand-in for the engine's for each.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;

public class ForEach extends Instruction implements ContextSwitchingExpression {
    private final Expression select;
    private final Expression action;
    protected boolean containsTailCall;
    protected net.sf.saxon.expr.Operand threadsOp;
    private final Expression threads;

    public ForEach(Expression select, Expression action) {
        this(select, action, false, null);
    }

    public ForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        this.select = select;
        this.action = action;
        this.containsTailCall = containsTailCall;
        this.threads = threads;
        if (threads != null) {
            this.threadsOp = new net.sf.saxon.expr.Operand(this, threads);
        }
    }

    @Override
    public Expression getSelectExpression() {
        return select;
    }

    @Override
    public Expression getActionExpression() {
        return action;
    }

    public Expression getThreads() {
        return threads;
    }

    public Expression getSelect() {
        return getSelectExpression();
    }

    public Expression getAction() {
        return getActionExpression();
    }

    public boolean isContainsTailCall() {
        return containsTailCall;
    }

    public boolean isMultiThreaded(net.sf.saxon.Configuration config) {
        return false;
    }

    protected void explainThreads(net.sf.saxon.trace.ExpressionPresenter out) throws net.sf.saxon.trans.XPathException {
    }

    public Expression getNumberOfThreadsExpression() {
        return threadsOp == null ? null : threadsOp.getChildExpression();
    }

    private Expression separator;

    public Expression getSeparatorExpression() {
        return separator;
    }
}
