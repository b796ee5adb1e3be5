// Stand-in for the engine's xs:time value.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class TimeValue extends CalendarValue {
    private final byte hour;
    private final byte minute;
    private final byte second;
    private final int nano;

    public TimeValue(byte hour, byte minute, byte second, int nano, int tz, AtomicType type) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nano = nano;
        this.tzMinutes = tz;
        this.typeLabel = type;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.TIME;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        String s = String.format("%02d:%02d:%02d", hour, minute, second);
        if (nano != 0) {
            s += ("." + String.format("%09d", nano)).replaceAll("0+$", "");
        }
        return StringView.of(s + tzString());
    }
}
