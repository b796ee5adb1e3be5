// Stand-in for the engine's function item coerced to a required function type.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.type.SpecificFunctionType;

public class CoercedFunction implements FunctionItem {

    private final FunctionItem targetFunction;
    private final SpecificFunctionType requiredType;
    private final boolean allowUpdating;

    public CoercedFunction(FunctionItem targetFunction, SpecificFunctionType requiredType, boolean allowUpdating) {
        this.targetFunction = targetFunction;
        this.requiredType = requiredType;
        this.allowUpdating = allowUpdating;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] args) {
        // Throws instead of calling the target with arguments and result converted to the required
        // type.
        throw new UnsupportedOperationException("CoercedFunction.call");
    }
}
