// Stand-in for the engine's date/time values: a timezone offset in minutes, or none.
package net.sf.saxon.value;

public abstract class CalendarValue extends AtomicValue {
    public static final int NO_TIMEZONE = Integer.MIN_VALUE;
    protected int tzMinutes = NO_TIMEZONE;

    public boolean hasTimezone() {
        return tzMinutes != NO_TIMEZONE;
    }

    protected String tzString() {
        if (!hasTimezone()) {
            return "";
        } else if (tzMinutes == 0) {
            return "Z";
        }
        int abs = Math.abs(tzMinutes);
        return String.format("%s%02d:%02d", tzMinutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }

    /**
     * Equal instants with different offsets are unequal here, unlike Saxon.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
