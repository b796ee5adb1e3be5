// Stand-in for the engine's xs:base64Binary value.
package net.sf.saxon.value;

import java.util.Base64;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;

public class Base64BinaryValue extends AtomicValue {

    private final byte[] binaryValue;

    public Base64BinaryValue(UnicodeString s) throws XPathException {
        try {
            // Only spaces are removed before the basic Java decoder runs, so tabs or line breaks
            // make the input fail with FORG0001, while Saxon accepts such whitespace.
            binaryValue = Base64.getDecoder().decode(s.toString().replace(" ", ""));
        } catch (IllegalArgumentException e) {
            throw new XPathException("Invalid base64 value: " + e.getMessage(), "FORG0001");
        }
    }

    public Base64BinaryValue(byte[] value) {
        this.binaryValue = value;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    public int getLengthInOctets() {
        return binaryValue.length;
    }

    @Override
    public net.sf.saxon.type.BuiltInAtomicType getPrimitiveType() {
        return net.sf.saxon.type.BuiltInAtomicType.BASE64_BINARY;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return net.sf.saxon.str.StringView.of(java.util.Base64.getEncoder().encodeToString(binaryValue));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Base64BinaryValue && java.util.Arrays.equals(binaryValue, ((Base64BinaryValue) o).binaryValue);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(binaryValue);
    }
}
