// Stand-in for the engine's xs:integer value.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public abstract class IntegerValue extends DecimalValue {

    public static boolean checkRange(long value, BuiltInAtomicType type) {
        throw new UnsupportedOperationException("IntegerValue.checkRange");
    }

    public static boolean checkBigRange(java.math.BigInteger value, BuiltInAtomicType type) {
        throw new UnsupportedOperationException("IntegerValue.checkBigRange");
    }


    public static IntegerValue makeIntegerValue(long value) {
        return new Int64Value(value);
    }

    public static net.sf.saxon.type.ConversionResult stringToInteger(String s) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("IntegerValue.stringToInteger");
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DECIMAL;
    }

    public abstract java.math.BigInteger asBigInteger();

    public int signum() {
        // Throws here, where Saxon returns -1, 0 or 1.
        throw new UnsupportedOperationException("IntegerValue.signum");
    }

    public IntegerValue abs() {
        throw new UnsupportedOperationException("IntegerValue.abs");
    }

    public int asSubscript() {
        throw new UnsupportedOperationException("IntegerValue.asSubscript");
    }
}
