// Stand-in for the engine's array type array(T).
package net.sf.saxon.ma.arrays;

import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;

public class ArrayItemType implements FunctionItemType {
    public static final ArrayItemType ANY_ARRAY_TYPE = new ArrayItemType(SequenceType.ANY_SEQUENCE);
    private final SequenceType memberType;

    public SequenceType getMemberType() {
        return memberType;
    }

    public static ArrayItemType getInstance() {
        return ANY_ARRAY_TYPE;
    }

    public ArrayItemType(SequenceType memberType) {
        this.memberType = memberType;
    }
}
