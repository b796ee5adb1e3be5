// Stand-in for the engine's xs:integer value beyond the range of a long.
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class BigIntegerValue extends IntegerValue {
    private final BigInteger value;

    public BigIntegerValue(BigInteger value) {
        this.value = value;
        this.typeLabel = BuiltInAtomicType.INTEGER;
    }

    public BigInteger asBigInteger() {
        return value;
    }

    @Override
    public BigDecimal getDecimalValue() {
        return new BigDecimal(value);
    }

    @Override
    public double getDoubleValue() {
        return value.doubleValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(value.toString());
    }
}
