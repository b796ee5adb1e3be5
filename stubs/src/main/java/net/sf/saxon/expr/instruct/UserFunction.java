// Stand-in for the engine's user function.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class UserFunction extends Actor implements net.sf.saxon.om.FunctionItem {

    public enum Determinism {DETERMINISTIC, PROACTIVE, ELIDABLE}

    private StructuredQName functionName;
    private UserFunctionParameter[] parameterDefinitions = new UserFunctionParameter[0];
    private SequenceType resultType = SequenceType.ANY_SEQUENCE;
    private FunctionStreamability declaredStreamability = FunctionStreamability.UNCLASSIFIED;
    private Determinism determinism = Determinism.PROACTIVE;

    /**
     * Throws in this stub, whereas Saxon writes the function's definition to the presenter.
     */
    public void export(net.sf.saxon.trace.ExpressionPresenter out) throws XPathException {
        throw new UnsupportedOperationException("UserFunction.export");
    }

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setFunctionName(StructuredQName name) {
        this.functionName = name;
    }

    public UserFunctionParameter[] getParameterDefinitions() {
        return parameterDefinitions;
    }

    public void setParameterDefinitions(UserFunctionParameter[] params) {
        this.parameterDefinitions = params;
    }

    public int getArity() {
        return parameterDefinitions.length;
    }

    public int getNumberOfParameters() {
        return parameterDefinitions.length;
    }

    public SequenceType getArgumentType(int n) {
        return parameterDefinitions[n].getRequiredType();
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public void setResultType(SequenceType resultType) {
        this.resultType = resultType;
    }

    public FunctionStreamability getDeclaredStreamability() {
        return declaredStreamability;
    }

    public void setDeclaredStreamability(FunctionStreamability streamability) {
        this.declaredStreamability = streamability;
    }

    public Determinism getDeterminism() {
        return determinism;
    }

    public void prepareForStreaming() throws XPathException {
    }

    /**
     * Both call overloads throw in this stub, whereas Saxon binds the arguments and evaluates the
     * function body.
     */
    public Sequence call(XPathContext context, Sequence[] actualArgs) throws XPathException {
        throw new UnsupportedOperationException("UserFunction.call");
    }

    public Sequence call(XPathContextMajor context, Sequence[] actualArgs) throws XPathException {
        throw new UnsupportedOperationException("UserFunction.call");
    }

    private Boolean inlineable;

    public java.util.Optional<Boolean> isInlineable() {
        return java.util.Optional.ofNullable(inlineable);
    }

    public void setInlineable(boolean inlineable) {
        this.inlineable = inlineable;
    }

    public boolean isMemoFunction() {
        return false;
    }

    public int getMinimumArity() {
        return getNumberOfParameters();
    }

    private boolean inlined;

    public void markAsInlined() {
        this.inlined = true;
    }
}
