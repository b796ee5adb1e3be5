/*
 * Turns text sent to a binary emitter into bytes by reading that text as Base64.
 */
package com.welromex.serialize;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.Whitespace;

/**
 * Subclass of BinaryEmitter that converts text to binary data using Base64 encoding.
 */
public class Base64BinaryEmitter extends BinaryEmitter {

    public Base64BinaryEmitter(StreamResult stream, PipelineConfiguration pipe) throws XPathException {
        super(stream, pipe);
    }

    @Override
    protected byte[] textNodeToBinary(UnicodeString chars) throws XPathException {
        // Whitespace is normalized before decoding, so runs of line breaks or spaces in the Base64
        // text collapse to single spaces.
        return new Base64BinaryValue(Whitespace.normalizeWhitespace(chars)).getBinaryValue();
    }

}
