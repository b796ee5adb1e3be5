// Stand-in for the engine's user function call.
package net.sf.saxon.expr;

public class UserFunctionCall extends FunctionCall {

    private net.sf.saxon.om.StructuredQName name;
    private net.sf.saxon.expr.instruct.UserFunction function;

    public UserFunctionCall() {
    }

    public void setFunctionName(net.sf.saxon.om.StructuredQName name) {
        this.name = name;
    }

    public net.sf.saxon.om.StructuredQName getFunctionName() {
        return name;
    }

    public void setFunction(net.sf.saxon.expr.instruct.UserFunction compiledFunction) {
        this.function = compiledFunction;
    }

    public net.sf.saxon.expr.instruct.UserFunction getFunction() {
        return function;
    }

    public Component<?> getTargetComponent(XPathContext context) {
        throw new UnsupportedOperationException("UserFunctionCall.getTargetComponent");
    }

    public net.sf.saxon.expr.instruct.UserFunction getTargetFunction(XPathContext context) {
        // Always throws in this stub, as do getTargetComponent and evaluateArguments, where Saxon
        // resolves the bound function and evaluates the call's arguments.
        throw new UnsupportedOperationException("UserFunctionCall.getTargetFunction");
    }

    public net.sf.saxon.om.Sequence[] evaluateArguments(XPathContext context, boolean streamed)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("UserFunctionCall.evaluateArguments");
    }

    private boolean beingInlined;

    public boolean isBeingInlined() {
        return beingInlined;
    }

    public void setBeingInlined(boolean beingInlined) {
        this.beingInlined = beingInlined;
    }
}
