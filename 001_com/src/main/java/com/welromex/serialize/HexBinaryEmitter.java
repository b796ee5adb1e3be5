/*
 * Turns text sent to a binary emitter into bytes by reading that text as hexadecimal digits.
 */
package com.welromex.serialize;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Whitespace;

/**
 * Subclass of BinaryEmitter that converts text to binary data using the hex format
 */
public class HexBinaryEmitter extends BinaryEmitter {

    public HexBinaryEmitter(StreamResult stream, PipelineConfiguration pipe) throws XPathException {
        super(stream, pipe);
    }

    @Override
    protected byte[] textNodeToBinary(UnicodeString chars) throws XPathException {
        // Only leading and trailing whitespace is trimmed, unlike the Base64 emitter, so " 0A1B "
        // becomes "0A1B", which decodes to two bytes.
        return new HexBinaryValue(Whitespace.trim(chars)).getBinaryValue();
    }

}
