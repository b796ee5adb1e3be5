// Stand-in for the engine's apply templates.
package net.sf.saxon.expr.instruct;

public class ApplyTemplates extends Instruction implements ITemplateCall {
    private net.sf.saxon.expr.Expression select;
    private net.sf.saxon.trans.Mode mode;
    private boolean useCurrentMode;
    private WithParam[] actualParams = WithParam.EMPTY_ARRAY;
    private WithParam[] tunnelParams = WithParam.EMPTY_ARRAY;

    @Override
    public WithParam[] getActualParams() {
        return actualParams;
    }

    @Override
    public WithParam[] getTunnelParams() {
        return tunnelParams;
    }

    public net.sf.saxon.expr.Expression getSelectExpression() {
        return select;
    }

    public net.sf.saxon.trans.Mode getMode() {
        return mode;
    }

    public boolean usesCurrentMode() {
        return useCurrentMode;
    }

    /**
     * Always throws UnsupportedOperationException here; Saxon works out the mode to apply from the
     * instruction and the dynamic context.
     */
    public net.sf.saxon.expr.Component.M getTargetMode(net.sf.saxon.expr.XPathContext context) {
        throw new UnsupportedOperationException("ApplyTemplates.getTargetMode");
    }
}
