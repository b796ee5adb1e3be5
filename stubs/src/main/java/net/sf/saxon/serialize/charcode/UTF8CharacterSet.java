// Stand-in for the engine's UTF-8 character set helper.
package net.sf.saxon.serialize.charcode;

public class UTF8CharacterSet {
    public static int getUTF8Encoding(char in, char in2, byte[] out) {
        if (Character.isLowSurrogate(in)) {
            return 0;
        }
        String s = Character.isHighSurrogate(in) ? new String(new char[]{in, in2}) : String.valueOf(in);
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        System.arraycopy(b, 0, out, 0, b.length);
        return b.length;
    }
}
