// Stand-in for the engine's user function parameter.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.LocalBinding;

public class UserFunctionParameter implements LocalBinding {
    public UserFunctionParameter() {
    }

    private net.sf.saxon.om.StructuredQName variableQName;

    public void setVariableQName(net.sf.saxon.om.StructuredQName name) {
        this.variableQName = name;
    }

    @Override
    public net.sf.saxon.om.StructuredQName getVariableQName() {
        return variableQName;
    }

    private net.sf.saxon.value.SequenceType requiredType = net.sf.saxon.value.SequenceType.ANY_SEQUENCE;

    public void setRequiredType(net.sf.saxon.value.SequenceType type) {
        this.requiredType = type;
    }

    @Override
    public net.sf.saxon.value.SequenceType getRequiredType() {
        return requiredType;
    }

    private net.sf.saxon.trans.FunctionStreamability functionStreamability = net.sf.saxon.trans.FunctionStreamability.UNCLASSIFIED;

    public net.sf.saxon.trans.FunctionStreamability getFunctionStreamability() {
        return functionStreamability;
    }

    public void setFunctionStreamability(net.sf.saxon.trans.FunctionStreamability ability) {
        this.functionStreamability = ability;
    }
}
