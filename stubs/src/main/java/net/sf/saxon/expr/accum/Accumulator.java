// Stand-in for the engine's accumulator.
package net.sf.saxon.expr.accum;

public class Accumulator extends net.sf.saxon.expr.instruct.Actor {
    private boolean declaredStreamable;

    public void setDeclaredStreamable(boolean streamable) {
        this.declaredStreamable = streamable;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    /**
     * Always throws UnsupportedOperationException here, whereas Saxon's accumulator writes its
     * export form to the presenter.
     */
    public void export(net.sf.saxon.trace.ExpressionPresenter out, java.util.Map<net.sf.saxon.expr.Component, Integer> componentIdMap) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Accumulator.export");
    }

    private net.sf.saxon.om.StructuredQName accumulatorName;
    private net.sf.saxon.trans.SimpleMode preDescentRules;
    private net.sf.saxon.trans.SimpleMode postDescentRules;
    private net.sf.saxon.expr.Expression initialValueExpression;
    private net.sf.saxon.expr.instruct.SlotManager slotManagerForInitialValueExpression;
    private boolean tracing;

    public net.sf.saxon.om.StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    public void setAccumulatorName(net.sf.saxon.om.StructuredQName name) {
        this.accumulatorName = name;
    }

    public net.sf.saxon.trans.SimpleMode getPreDescentRules() {
        return preDescentRules;
    }

    public void setPreDescentRules(net.sf.saxon.trans.SimpleMode rules) {
        this.preDescentRules = rules;
    }

    public net.sf.saxon.trans.SimpleMode getPostDescentRules() {
        return postDescentRules;
    }

    public void setPostDescentRules(net.sf.saxon.trans.SimpleMode rules) {
        this.postDescentRules = rules;
    }

    public net.sf.saxon.expr.Expression getInitialValueExpression() {
        return initialValueExpression;
    }

    public void setInitialValueExpression(net.sf.saxon.expr.Expression exp) {
        this.initialValueExpression = exp;
    }

    public net.sf.saxon.expr.instruct.SlotManager getSlotManagerForInitialValueExpression() {
        return slotManagerForInitialValueExpression;
    }

    public void setSlotManagerForInitialValueExpression(net.sf.saxon.expr.instruct.SlotManager map) {
        this.slotManagerForInitialValueExpression = map;
    }

    public boolean isTracing() {
        return tracing;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    private net.sf.saxon.value.SequenceType type;

    public void setType(net.sf.saxon.value.SequenceType type) {
        this.type = type;
    }

    public net.sf.saxon.value.SequenceType getType() {
        return type;
    }

    private boolean universallyApplicable;

    public void setUniversallyApplicable(boolean universal) {
        this.universallyApplicable = universal;
    }
}
