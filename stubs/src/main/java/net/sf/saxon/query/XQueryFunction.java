// Stand-in for the engine's user-declared XQuery function.
package net.sf.saxon.query;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class XQueryFunction {
    private StructuredQName functionName;
    private SequenceType resultType;
    private SequenceType[] argumentTypes = new SequenceType[0];

    public void setFunctionName(StructuredQName name) {
        this.functionName = name;
    }

    public StructuredQName getFunctionName() {
        return functionName;
    }

    public void setResultType(SequenceType type) {
        this.resultType = type;
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public void setArgumentTypes(SequenceType[] types) {
        this.argumentTypes = types;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    public int getNumberOfParameters() {
        return argumentTypes.length;
    }
}
