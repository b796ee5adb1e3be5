// Stand-in for the engine's XML character classes.
package net.sf.saxon.serialize.charcode;

public final class XMLCharacterData {

    private XMLCharacterData() {
    }

    public static boolean isValid10(int ch) {
        return ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF)
                || (ch >= 0xE000 && ch <= 0xFFFD) || (ch >= 0x10000 && ch <= 0x10FFFF);
    }

    public static boolean isValid11(int ch) {
        return ch >= 1 && ch <= 0xD7FF || ch >= 0xE000 && ch <= 0xFFFD || ch >= 0x10000 && ch <= 0x10FFFF;
    }
}
