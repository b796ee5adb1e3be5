// Stand-in for the engine's path expression E1/E2.
package net.sf.saxon.expr;

public class SlashExpression extends BinaryExpression implements ContextSwitchingExpression {
    private boolean doNotIndex;

    public SlashExpression(Expression start, Expression step) {
        super(start, step);
    }

    @Override
    public Expression getSelectExpression() {
        return getLhsExpression();
    }

    @Override
    public Expression getActionExpression() {
        return getRhsExpression();
    }

    public void disableIndexing() {
        doNotIndex = true;
    }

    public Expression getFirstStep() {
        Expression start = getLhsExpression();
        return start instanceof SlashExpression ? ((SlashExpression) start).getFirstStep() : start;
    }

    public Expression getRemainingSteps() {
        Expression start = getLhsExpression();
        if (start instanceof SlashExpression) {
            return new SlashExpression(((SlashExpression) start).getRemainingSteps(), getRhsExpression());
        }
        return getRhsExpression();
    }

    public SlashExpression tryToMakeAbsolute() {
        // Always throws in this stub, where Saxon tries to rewrite the path as an absolute one.
        throw new UnsupportedOperationException("SlashExpression.tryToMakeAbsolute");
    }

    public void setStep(Expression step) {
        setRhsExpression(step);
    }

    public Expression getLastStep() {
        Expression step = getRhsExpression();
        return step instanceof SlashExpression ? ((SlashExpression) step).getLastStep() : step;
    }

    public Expression getLeadingSteps() {
        Expression step = getRhsExpression();
        return step instanceof SlashExpression
                ? new SlashExpression(getLhsExpression(), ((SlashExpression) step).getLeadingSteps())
                : getLhsExpression();
    }

    public net.sf.saxon.pattern.Pattern toPattern(net.sf.saxon.Configuration config) throws net.sf.saxon.trans.XPathException {
        // Always throws here, where Saxon turns the path into a match pattern.
        throw new UnsupportedOperationException("SlashExpression.toPattern");
    }
}
