// Stand-in for the engine's zero-length string.
package net.sf.saxon.str;

public final class EmptyUnicodeString extends UnicodeString {
    private static final EmptyUnicodeString THE_INSTANCE = new EmptyUnicodeString();

    private EmptyUnicodeString() {
        super("");
    }

    public static EmptyUnicodeString getInstance() {
        return THE_INSTANCE;
    }
}
