// Stand-in for the engine's named time zone lookups.
package net.sf.saxon.expr.number;

import java.util.Optional;

import net.sf.saxon.value.DateTimeValue;

public class NamedTimeZone {
    /**
     * Both lookups throw in this stub, whereas Saxon resolves the named zone.
     */
    public static int civilTimeOffsetInSeconds(DateTimeValue dt, String zone) {
        throw new UnsupportedOperationException("NamedTimeZone.civilTimeOffsetInSeconds");
    }

    public static Optional<Boolean> inSummerTime(DateTimeValue dt, String zone) {
        throw new UnsupportedOperationException("NamedTimeZone.inSummerTime");
    }
}
