// Stand-in for the engine's xs:hexBinary value.
package net.sf.saxon.value;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;

public class HexBinaryValue extends AtomicValue {

    private final byte[] binaryValue;

    public HexBinaryValue(UnicodeString s) throws XPathException {
        String hex = s.toString();
        if (hex.length() % 2 != 0) {
            throw new XPathException("A hexBinary value must contain an even number of characters", "FORG0001");
        }
        binaryValue = new byte[hex.length() / 2];
        for (int i = 0; i < binaryValue.length; i++) {
            // Character.digit also accepts non-ASCII digits such as fullwidth ones, which Saxon
            // rejects as invalid hex.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new XPathException("Invalid hexadecimal digit in hexBinary value", "FORG0001");
            }
            binaryValue[i] = (byte) (hi * 16 + lo);
        }
    }

    public HexBinaryValue(byte[] value) {
        this.binaryValue = value;
    }

    public int getLengthInOctets() {
        return getBinaryValue().length;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    @Override
    public net.sf.saxon.type.BuiltInAtomicType getPrimitiveType() {
        return net.sf.saxon.type.BuiltInAtomicType.HEX_BINARY;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return net.sf.saxon.str.StringView.of(hex());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HexBinaryValue && java.util.Arrays.equals(binaryValue, ((HexBinaryValue) o).binaryValue);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(binaryValue);
    }

    private String hex() {
        StringBuilder sb = new StringBuilder(binaryValue.length * 2);
        for (byte b : binaryValue) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
