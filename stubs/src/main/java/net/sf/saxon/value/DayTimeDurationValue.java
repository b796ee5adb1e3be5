// Stand-in for the engine's xs:dayTimeDuration value.
package net.sf.saxon.value;

import java.time.Duration;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class DayTimeDurationValue extends AtomicValue {
    private final Duration duration;

    private DayTimeDurationValue(Duration duration) {
        this.duration = duration;
    }

    public static DayTimeDurationValue fromMilliseconds(long millis) {
        return new DayTimeDurationValue(Duration.ofMillis(millis));
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DAY_TIME_DURATION;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        // Uses the java.time form, so 25 hours prints as PT25H and minus one hour as PT-1H, where
        // Saxon writes P1DT1H and -PT1H.
        return StringView.of(duration.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DayTimeDurationValue && duration.equals(((DayTimeDurationValue) o).duration);
    }

    @Override
    public int hashCode() {
        return duration.hashCode();
    }
}
