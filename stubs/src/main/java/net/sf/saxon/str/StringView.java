// Stand-in for the engine's Unicode string view of a Java string.
package net.sf.saxon.str;

public class StringView extends UnicodeString {

    protected StringView(String value) {
        super(value);
    }

    public UnicodeString tidy() {
        return this;
    }

    public static StringView of(String value) {
        return new StringView(value);
    }

    public static UnicodeString tidy(String value) {
        return of(value);
    }
}
