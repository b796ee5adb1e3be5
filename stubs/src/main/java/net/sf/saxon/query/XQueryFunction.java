// Stand-in for the engine's user-declared XQuery function.
package net.sf.saxon.query;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class XQueryFunction {

    public StructuredQName getFunctionName() {
        return null;
    }

    public SequenceType getResultType() {
        return null;
    }

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[0];
    }

    public int getNumberOfParameters() {
        // The engine reports the function's own name, types and arity, but this stub gives fixed
        // values.
        return 0;
    }
}
