// Stand-in for the engine's numeric union type (xs:double | xs:float | xs:decimal).
package net.sf.saxon.type;

public class NumericType implements ItemType {

    private static final NumericType INSTANCE = new NumericType();

    private NumericType() {
    }

    public static NumericType getInstance() {
        return INSTANCE;
    }

    public static boolean isNumericType(ItemType type) {
        // Identity checks only, so xs:unsignedByte gives false here, unlike Saxon.
        return type == INSTANCE || type == BuiltInAtomicType.DOUBLE || type == BuiltInAtomicType.FLOAT
                || type == BuiltInAtomicType.DECIMAL || type == BuiltInAtomicType.INTEGER;
    }
}
