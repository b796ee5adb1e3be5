// Stand-in for the engine's one-character Unicode string.
package net.sf.saxon.str;

public class UnicodeChar extends UnicodeString {

    public UnicodeChar(int codePoint) {
        super(new String(Character.toChars(codePoint)));
    }
}
