// Stand-in for the engine's string utilities.
package net.sf.saxon.str;

public final class StringTool {

    private StringTool() {
    }

    public static void copy8to16(byte[] source, int sourcePos, char[] dest, int destPos, int count) {
        for (int i = 0; i < count; i++) {
            dest[destPos + i] = (char) (source[sourcePos + i] & 0xff);
        }
    }

    public static UnicodeString fromCharSequence(CharSequence chars) {
        return StringView.of(chars.toString());
    }

    public static net.sf.saxon.z.IntIterator codePoints(String s) {
        return StringView.of(s).codePoints();
    }
}
