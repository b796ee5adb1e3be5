// Stand-in for the engine's UTF-8 character set helper.
package net.sf.saxon.serialize.charcode;

public class UTF8CharacterSet {
    public static int getUTF8Encoding(char in, char in2, byte[] out) {
        throw new UnsupportedOperationException("UTF8CharacterSet.getUTF8Encoding");
    }
}
