/*
 * Decodes URI-encoded text. '+' becomes a space, %HH escapes become raw octets, and other octets
 * pass through unchanged. The octets are then read as UTF-8. Malformed escapes, malformed UTF-8
 * and characters not allowed in XML 1.0 all become U+FFFD. Absent or empty input gives the empty
 * string.
 */
package com.welromex.functions.qt4;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.serialize.charcode.XMLCharacterData;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntIterator;

public class DecodeFromURI extends SystemFunction {

    @Override
    public StringValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        // An empty sequence argument gives "" rather than an empty result.
        if (arguments[0].head() == null) {
            return new StringValue("");
        }
        String value = arguments[0].head().getStringValue();
        if (value.isEmpty()) {
            return new StringValue("");
        } else {
            return new StringValue(decode(value));
        }
    }

    /**
     * Only uppercase letters are accepted here. decode upper-cases both digits first, so "%2f"
     * works as well.
     */
    private static boolean isHex(char ch) {
        return ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F'));
    }

    public static String decode(String value) {
        List<Byte> output = new ArrayList<>();
        // The loop works on the UTF-8 octets of the input, so non-ASCII characters pass through as
        // their multi-byte encodings and reassemble when decoded.
        byte[] octets = value.getBytes(StandardCharsets.UTF_8);
        for (int idx = 0; idx < octets.length; ) {
            // A non-ASCII octet is negative as a byte and becomes a char of 0xFF80 or above, so it
            // never matches '+' or '%'.
            switch ((char) octets[idx]) {
                case '+':
                    output.add((byte) 32);
                    idx++;
                    break;
                case '%':
                    // Fewer than two octets follow the '%'. One U+FFFD is written and the rest of
                    // the input is dropped, so "ab%4" decodes to "ab" followed by U+FFFD.
                    if (idx + 2 >= octets.length) {
                        // 3 octets - EF BF BD - UTF-8 encoding of FFFD
                        output.add((byte) 0xEF);
                        output.add((byte) 0xBF);
                        output.add((byte) 0xBD);
                        idx = octets.length;
                    } else {
                        char tens = Character.toUpperCase((char) (octets[idx + 1] & 0xff));
                        char ones = Character.toUpperCase((char) (octets[idx + 2] & 0xff));
                        // All three octets are consumed even when the escape is invalid. "%G1x"
                        // gives U+FFFD followed by "x", and the "G1" is lost.
                        idx += 3;
                        if (isHex(tens) && isHex(ones)) {
                            // percent-escaped octet: take its value as a literal byte
                            int hex = Integer.parseInt("" + tens + ones, 16);
                            // Escapes are collected as raw octets so that multi-octet sequences
                            // decode together; "%C3%A9" gives C3 A9, which reads as é.
                            output.add((byte) hex);
                        } else {
                            output.add((byte) 0xEF);
                            output.add((byte) 0xBF);
                            output.add((byte) 0xBD);
                        }
                    }
                    break;
                default:
                    output.add(octets[idx]);
                    idx++;
                    break;
            }
        }

        byte[] utf8 = new byte[output.size()];
        for (int idx = 0; idx < output.size(); idx++) {
            utf8[idx] = output.get(idx).byteValue();
        }

        // Decoding the octets as UTF-8 with the String constructor replaces malformed sequences,
        // such as a lone "%FF", with U+FFFD.
        UnicodeString result = StringView.of(new String(utf8, StandardCharsets.UTF_8));

        // filter out any invalid characters - replace with the Unicode 'Replacement Character'
        StringBuilder sb = new StringBuilder();
        IntIterator iter = result.codePoints();
        while (iter.hasNext()) {
            int cp = iter.next();
            // For example, "%00" decodes to code point 0, which XML 1.0 does not allow, so it
            // becomes U+FFFD.
            if (XMLCharacterData.isValid10(cp)) {
                sb.appendCodePoint(cp);
            } else {
                sb.appendCodePoint(0xFFFD);
            }
        }
        return sb.toString();
    }

}
