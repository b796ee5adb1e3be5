// Stand-in for the engine's xs:float value.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class FloatValue extends NumericValue {
    public static final FloatValue NaN = new FloatValue(Float.NaN);
    private final float value;

    public FloatValue(float value) {
        this.value = value;
    }

    public float getFloatValue() {
        return value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.FLOAT;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        // Float.toString writes 1.0 for one, where Saxon's string value is 1.
        return StringView.of(Float.isNaN(value) ? "NaN" : Float.isInfinite(value) ? (value > 0 ? "INF" : "-INF")
                : Float.toString(value));
    }
}
