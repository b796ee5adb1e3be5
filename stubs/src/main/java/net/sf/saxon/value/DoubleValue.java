// Stand-in for the engine's xs:double value.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class DoubleValue extends NumericValue {

    private final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DOUBLE;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        // Double.toString writes 1.0 for one, where Saxon's string value is 1.
        return StringView.of(Double.isInfinite(value) ? (value > 0 ? "INF" : "-INF") : Double.toString(value));
    }

    public static final DoubleValue NaN = new DoubleValue(Double.NaN);
}
