/*
 * Receiver that appends each characters() chunk to a UnicodeBuilder supplied by its owner. Other
 * events fall to AbstractReceiver, and the owner reads the shared buffer after gathering.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.validate.AbstractReceiver;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;

public class StringValueGatherer extends AbstractReceiver {

    private final UnicodeBuilder buffer;

    public StringValueGatherer(UnicodeBuilder buffer) {
        this.buffer = buffer;
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        buffer.accept(chars);
    }

}
