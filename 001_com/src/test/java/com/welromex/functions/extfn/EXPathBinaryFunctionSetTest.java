/*
 * Checks the binary functions by looking each one up by name and arity, calling it with Saxon
 * values and comparing the octets, numbers or strings it returns. The bin and i helpers build the
 * arguments. Failures are matched by the local part of the XPathException error code. Cases cover
 * integer packing in both octet orders, digit strings turned into octets, search and slicing by
 * octet offset, and string encoding.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

class EXPathBinaryFunctionSetTest {

    private final XPathContext context = new Controller(new Configuration()).newXPathContext();

    /**
     * The arity passed to makeFunction is the number of arguments given, so each optional-argument
     * form is its own lookup.
     */
    private Sequence call(String name, Sequence... args) throws XPathException {
        return EXPathBinaryFunctionSet.getInstance().makeFunction(name, args.length).call(context, args);
    }

    /**
     * Each int is narrowed to a byte, so values from 0x80 to 0xFF land as negative bytes with the
     * same bit pattern.
     */
    private static Base64BinaryValue bin(int... octets) {
        byte[] b = new byte[octets.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) octets[i];
        }
        return new Base64BinaryValue(b);
    }

    private static Int64Value i(long v) {
        return new Int64Value(v);
    }

    /**
     * Fails the test unless the call throws XPathException, and returns only the local part of its
     * error code.
     */
    private static String errorCode(Executable e) {
        return assertThrows(XPathException.class, e::run).getErrorCodeLocalPart();
    }

    /**
     * Stands in for Runnable, which cannot throw the checked XPathException; the file-function
     * tests reuse it.
     */
    interface Executable {
        void run() throws XPathException;
    }

    @Test
    void packedIntegersUnpackInEitherOctetOrder() throws XPathException {
        // 258 is 0x0102, so two octets in the default order give 01 02.
        assertEquals(bin(0x01, 0x02), call("pack-integer", i(258), i(2)));
        // -2 in four octets is FF FF FF FE in two's complement; least-significant-first reverses
        // that.
        Sequence le = call("pack-integer", i(-2), i(4), new StringValue("least-significant-first"));
        assertEquals(bin(0xFE, 0xFF, 0xFF, 0xFF), le);
        assertEquals(-2, ((Int64Value) call("unpack-integer", le, i(0), i(4), new StringValue("LE"))).longValue());
        // Octets FE FF read most-significant first and unsigned give 0xFEFF, 65279.
        assertEquals(0xFEFF, ((Int64Value) call("unpack-unsigned-integer", le, i(0), i(2), new StringValue("BE"))).longValue());
        assertEquals("unknown-significance-order", errorCode(() -> call("pack-integer", i(1), i(2), new StringValue("middle"))));
    }

    @Test
    void hexOctalAndBinaryDigitsBecomeOctets() throws XPathException {
        // An odd digit count is padded with a leading zero nibble: "abc" becomes 0A BC.
        assertEquals(bin(0x0A, 0xBC), call("hex", new StringValue("abc")));
        // The string value of a binary item is its Base64 form, here for the octets 0A BC 00 01.
        assertEquals("CrwAAQ==", call("hex", new StringValue("0abc0001")).head().getStringValue());
        assertEquals(bin(0x05), call("bin", new StringValue("101")));
        // Octal 777 is 511, which is 0x1FF and needs two octets: 01 FF.
        assertEquals(bin(0x01, 0xFF), call("octal", new StringValue("777")));
        assertEquals("non-numeric-character", errorCode(() -> call("hex", new StringValue("xyz"))));
    }

    @Test
    void findAndPartWorkOnOctetPositions() throws XPathException {
        Base64BinaryValue data = bin(1, 2, 3, 2, 3);
        assertEquals(1, ((Int64Value) call("find", data, i(0), bin(2, 3))).longValue());
        // Searching from offset 2 skips the match at 1 and finds the next one at 3.
        assertEquals(3, ((Int64Value) call("find", data, i(2), bin(2, 3))).longValue());
        // From offset 4 only one octet remains, so there is no match and the result is empty.
        assertNull(call("find", data, i(4), bin(2, 3)).head());
        assertEquals(bin(2, 3), call("part", data, i(1), i(2)));
        // Without a length the slice runs to the end: offsets 3 and 4.
        assertEquals(bin(2, 3), call("part", data, i(3)));
        // Offset 4 plus length 2 runs past the five octets.
        assertEquals("index-out-of-range", errorCode(() -> call("part", data, i(4), i(2))));
        // Offset 5 equals the length, and find rejects it.
        assertEquals("index-out-of-range", errorCode(() -> call("find", data, i(5), bin(1))));
    }

    @Test
    void stringsEncodeAndDecodeInNamedEncodings() throws XPathException {
        Sequence utf8 = call("encode-string", new StringValue("Grüße"), new StringValue("UTF-8"));
        assertArrayEquals("Grüße".getBytes(java.nio.charset.StandardCharsets.UTF_8), ((Base64BinaryValue) utf8).getBinaryValue());
        assertEquals("Grüße", call("decode-string", utf8, new StringValue("UTF-8")).head().getStringValue());
        // G and r take offsets 0 and 1, and ü and ß take two UTF-8 octets each, so offset 2 with
        // length 4 covers exactly those two characters.
        assertEquals("üß", call("decode-string", utf8, new StringValue("UTF-8"), i(2), i(4)).head().getStringValue());
        assertEquals("unknown-encoding", errorCode(() -> call("encode-string", new StringValue("x"), new StringValue("no-such"))));
    }
}
