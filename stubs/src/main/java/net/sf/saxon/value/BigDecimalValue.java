// Stand-in for the engine's xs:decimal value.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class BigDecimalValue extends DecimalValue {
    private final BigDecimal value;

    public BigDecimalValue(BigDecimal value) {
        this.value = value.stripTrailingZeros();
        this.typeLabel = BuiltInAtomicType.DECIMAL;
    }

    public BigDecimalValue(BigDecimalValue other) {
        this(other.value);
    }

    @Override
    public BigDecimal getDecimalValue() {
        return value;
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
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DECIMAL;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString());
    }

    public BigDecimalValue(double in) {
        this(BigDecimal.valueOf(in));
    }

    public static net.sf.saxon.type.ConversionResult makeDecimalValue(CharSequence in, boolean validate) {
        // Throws in this stub, whereas Saxon parses the text into a decimal value or a
        // ValidationFailure.
        throw new UnsupportedOperationException("BigDecimalValue.makeDecimalValue");
    }
}
