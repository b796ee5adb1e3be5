// Stand-in for the engine's partial Gregorian value GMonth.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class GMonthValue extends CalendarValue {
    private final byte month;

    public GMonthValue(byte month, int tz) {
        this.month = month;
        this.tzMinutes = tz;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.G_MONTH;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(String.format("--%02d", month) + tzString());
    }
}
