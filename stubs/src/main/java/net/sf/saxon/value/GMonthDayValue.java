// Stand-in for the engine's partial Gregorian value GMonthDay.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class GMonthDayValue extends CalendarValue {
    private final byte month;
    private final byte day;

    public GMonthDayValue(byte month, byte day, int tz) {
        this.month = month;
        this.day = day;
        this.tzMinutes = tz;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.G_MONTH_DAY;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(String.format("--%02d-%02d", month, day) + tzString());
    }
}
