// Stand-in for the engine's xs:date value.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class DateValue extends CalendarValue {
    private final int year;
    private final byte month;
    private final byte day;

    /**
     * The xsd10 flag is ignored in this stub, unlike Saxon, which uses it to decide how years zero
     * and below are read.
     */
    public DateValue(int year, byte month, byte day, int tz, boolean xsd10) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.tzMinutes = tz;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DATE;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        // Java counts the minus sign in the pad width, so year -1 prints as -001, where Saxon
        // writes -0001.
        return StringView.of(String.format("%04d-%02d-%02d", year, month, day) + tzString());
    }
}
