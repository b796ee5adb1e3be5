// Stand-in for the engine's xs:integer value held in a long.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class Int64Value extends IntegerValue {
    public static final Int64Value ZERO = new Int64Value(0);
    public static final Int64Value PLUS_ONE = new Int64Value(1);

    private final long value;

    public Int64Value(long value) {
        this.value = value;
        this.typeLabel = BuiltInAtomicType.INTEGER;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(Long.toString(value));
    }

    public Int64Value(long value, net.sf.saxon.type.AtomicType type) {
        this(value);
        this.typeLabel = type;
    }

    public Int64Value(long value, net.sf.saxon.type.BuiltInAtomicType type, boolean check) {
        // The check flag is ignored, so a value out of range for the type is kept, unlike Saxon,
        // which validates it when the flag is true.
        this(value, type);
    }

    public static Int64Value getMinInclusive(net.sf.saxon.type.BuiltInAtomicType type) {
        throw new UnsupportedOperationException("Int64Value.getMinInclusive");
    }

    public static Int64Value getMaxInclusive(net.sf.saxon.type.BuiltInAtomicType type) {
        throw new UnsupportedOperationException("Int64Value.getMaxInclusive");
    }

    public static Int64Value makeDerived(long value, net.sf.saxon.type.AtomicType type) {
        return new Int64Value(value, type);
    }

    @Override
    public java.math.BigDecimal getDecimalValue() {
        return java.math.BigDecimal.valueOf(value);
    }

    @Override
    public java.math.BigInteger asBigInteger() {
        return java.math.BigInteger.valueOf(value);
    }
}
