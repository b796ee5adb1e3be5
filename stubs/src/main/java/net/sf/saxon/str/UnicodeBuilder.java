// Stand-in for the engine's builder of Unicode strings.
package net.sf.saxon.str;

public class UnicodeBuilder {

    private final StringBuilder buffer;

    public UnicodeBuilder() {
        this(16);
    }

    public UnicodeBuilder accept(UnicodeString s) {
        buffer.append(s.toString());
        return this;
    }

    public UnicodeBuilder(int capacity) {
        buffer = new StringBuilder(capacity);
    }

    public UnicodeBuilder append(int codePoint) {
        buffer.appendCodePoint(codePoint);
        return this;
    }

    public UnicodeBuilder append(char ch) {
        buffer.append(ch);
        return this;
    }

    public UnicodeString toUnicodeString() {
        return StringView.of(buffer.toString());
    }

    public UnicodeBuilder appendLatin(String s) {
        return append(s);
    }

    public UnicodeBuilder append(String s) {
        s.codePoints().forEach(this::append);
        return this;
    }

    public void clear() {
        buffer.setLength(0);
    }

    public boolean isEmpty() {
        return buffer.length() == 0;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

}
