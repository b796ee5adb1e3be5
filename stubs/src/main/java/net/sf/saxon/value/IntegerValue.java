// Stand-in for the engine's xs:integer value.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public abstract class IntegerValue extends NumericValue {

    public static IntegerValue makeIntegerValue(long value) {
        return new Int64Value(value);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DECIMAL;
    }

    public abstract java.math.BigInteger asBigInteger();

    public int signum() {
        return asBigInteger().signum();
    }

    public IntegerValue abs() {
        java.math.BigInteger b = asBigInteger().abs();
        return b.bitLength() < 64 ? new Int64Value(b.longValue()) : new BigIntegerValue(b);
    }

    public int asSubscript() {
        java.math.BigInteger b = asBigInteger();
        return b.bitLength() < 32 ? b.intValue() : -1;
    }
}
