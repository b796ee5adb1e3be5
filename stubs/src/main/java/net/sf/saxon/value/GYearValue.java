// Stand-in for the engine's partial Gregorian value GYear.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class GYearValue extends CalendarValue {
    private final int year;

    public GYearValue(int year, int tz, boolean xsd10) {
        this.year = year;
        this.tzMinutes = tz;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.G_YEAR;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        // Java counts the minus sign in the pad width, so year -1 prints as -001, where Saxon
        // writes -0001.
        return StringView.of(String.format("%04d", year) + tzString());
    }
}
