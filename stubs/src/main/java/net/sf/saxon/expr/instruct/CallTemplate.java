// Stand-in for the engine's call template.
package net.sf.saxon.expr.instruct;

public class CallTemplate extends Instruction implements ITemplateCall {
    private WithParam[] actualParams = WithParam.EMPTY_ARRAY;
    private WithParam[] tunnelParams = WithParam.EMPTY_ARRAY;
    private net.sf.saxon.expr.Component<?> target;

    @Override
    public WithParam[] getActualParams() {
        return actualParams;
    }

    @Override
    public WithParam[] getTunnelParams() {
        return tunnelParams;
    }

    public net.sf.saxon.expr.Component<?> getTarget() {
        return target;
    }
}
