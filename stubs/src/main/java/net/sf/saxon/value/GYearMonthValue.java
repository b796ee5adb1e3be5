// Stand-in for the engine's partial Gregorian value GYearMonth.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class GYearMonthValue extends CalendarValue {
    private final int year;
    private final byte month;

    /**
     * The xsd10 flag is ignored in this stub, unlike Saxon, which uses it for years zero and
     * below.
     */
    public GYearMonthValue(int year, byte month, int tz, boolean xsd10) {
        this.year = year;
        this.month = month;
        this.tzMinutes = tz;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.G_YEAR_MONTH;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(String.format("%04d-%02d", year, month) + tzString());
    }
}
