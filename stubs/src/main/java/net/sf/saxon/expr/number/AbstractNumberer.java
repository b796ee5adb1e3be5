// Stand-in for the engine's base class of numberers.
package net.sf.saxon.expr.number;

import java.util.Locale;

import net.sf.saxon.lib.Numberer;

public abstract class AbstractNumberer implements Numberer {

    public static final int UPPER_CASE = 0;
    public static final int LOWER_CASE = 1;
    public static final int TITLE_CASE = 2;

    private String country;

    @Override
    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public Locale defaultedLocale() {
        return null;
    }

    private UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException(getClass().getSimpleName() + "." + member);
    }

    /**
     * Each formatting method here throws, naming the concrete class, whereas Saxon's numberers
     * return the words, suffixes and names.
     */
    public String ordinalSuffix(String ordinalParam, long number) {
        throw unsupported("ordinalSuffix");
    }

    public String toWords(String cardinal, long number) {
        throw unsupported("toWords");
    }

    public String toWords(String cardinal, long number, int wordCase) {
        throw unsupported("toWords");
    }

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        throw unsupported("toOrdinalWords");
    }

    public String monthName(int month, int minWidth, int maxWidth) {
        throw unsupported("monthName");
    }

    public String dayName(int day, int minWidth, int maxWidth) {
        throw unsupported("dayName");
    }
}
