// Stand-in for the engine's binary resource: byte/text conversions in a named encoding.
package net.sf.saxon.resource;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import net.sf.saxon.trans.XPathException;

public class BinaryResource {
    private static Charset charset(String encoding) throws XPathException {
        try {
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new XPathException("Unsupported encoding: " + encoding);
        }
    }

    public static String decode(byte[] data, int offset, int length, String encoding) throws XPathException {
        try {
            return charset(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw new XPathException("Cannot decode binary data using encoding " + encoding);
        }
    }

    public static byte[] encode(String s, String encoding) throws XPathException {
        try {
            ByteBuffer b = charset(encoding).newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(s));
            byte[] out = new byte[b.remaining()];
            b.get(out);
            return out;
        } catch (CharacterCodingException e) {
            throw new XPathException("Cannot encode string using encoding " + encoding);
        }
    }
}
