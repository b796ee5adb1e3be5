// Stand-in for the engine's partial Gregorian value GDay.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class GDayValue extends CalendarValue {
    private final byte day;

    public GDayValue(byte day, int tz) {
        this.day = day;
        this.tzMinutes = tz;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.G_DAY;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(String.format("---%02d", day) + tzString());
    }
}
