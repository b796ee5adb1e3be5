// Stand-in for the engine's xs:dateTime value, held as a java.time local date-time plus offset.
package net.sf.saxon.value;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class DateTimeValue extends CalendarValue {
    public static final DateTimeValue EPOCH = new DateTimeValue(1970, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, 0, 0);
    private final LocalDateTime local;

    public DateTimeValue(int year, byte month, byte day, byte hour, byte minute, byte second, int nano, int tz) {
        this(LocalDateTime.of(year, month, day, hour, minute, second, nano), tz);
    }

    private DateTimeValue(LocalDateTime local, int tz) {
        this.local = local;
        this.tzMinutes = tz;
    }

    public static DateTimeValue getCurrentDateTime(net.sf.saxon.expr.XPathContext context) {
        // The context is ignored, and each call reads the system clock in UTC, unlike Saxon, which
        // gives one date-time fixed for the whole evaluation.
        return now();
    }

    public static DateTimeValue now() {

        return fromJavaTime(System.currentTimeMillis());
    }

    public static DateTimeValue fromJavaTime(long millis) {
        return new DateTimeValue(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC), 0);
    }

    public DateTimeValue adjustTimezone(int tz) {
        // Throws here instead of shifting to the new offset as Saxon does, and add below throws
        // likewise.
        throw new UnsupportedOperationException("DateTimeValue.adjustTimezone");
    }

    public DateTimeValue add(DayTimeDurationValue duration) {
        throw new UnsupportedOperationException("DateTimeValue.add");
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DATE_TIME;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        String s = local.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss"));
        if (local.getNano() != 0) {
            s += ("." + String.format("%09d", local.getNano())).replaceAll("0+$", "");
        }
        return StringView.of(s + tzString());
    }
}
