// Stand-in for the engine's named time zone lookups, on java.time.
package net.sf.saxon.expr.number;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Optional;

import net.sf.saxon.value.DateTimeValue;

public class NamedTimeZone {
    public static int civilTimeOffsetInSeconds(DateTimeValue dt, String zone) {
        Instant instant = dt.toJavaInstant();
        return ZoneId.of(zone).getRules().getOffset(instant).getTotalSeconds();
    }

    public static Optional<Boolean> inSummerTime(DateTimeValue dt, String zone) {
        try {
            return Optional.of(ZoneId.of(zone).getRules().isDaylightSavings(dt.toJavaInstant()));
        } catch (java.time.DateTimeException e) {
            return Optional.empty();
        }
    }
}
