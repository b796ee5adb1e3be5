// Stand-in for the engine's type function(*).
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public class AnyFunctionType implements FunctionItemType {
    private static final AnyFunctionType THE_INSTANCE = new AnyFunctionType();

    public static AnyFunctionType getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public SequenceType[] getArgumentTypes() {
        return null;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public String toString() {
        return "function(*)";
    }
}
