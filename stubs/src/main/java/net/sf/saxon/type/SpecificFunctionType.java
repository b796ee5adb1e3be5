// Stand-in for the engine's function type with given argument and result types.
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public class SpecificFunctionType implements FunctionItemType {

    public static final SpecificFunctionType COMPONENT_FUNCTION_TYPE = new SpecificFunctionType(
            new SequenceType[]{SequenceType.SINGLE_STRING}, SequenceType.ANY_SEQUENCE);

    private final SequenceType[] argTypes;
    private final SequenceType resultType;

    public SpecificFunctionType(SequenceType[] argTypes, SequenceType resultType) {
        this.argTypes = argTypes;
        this.resultType = resultType;
    }

    public SequenceType[] getArgumentTypes() {
        return argTypes;
    }

    public SequenceType getResultType() {
        return resultType;
    }
}
