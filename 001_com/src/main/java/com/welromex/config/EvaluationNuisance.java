/*
 * Passes every event to the next receiver unchanged except character data, which is copied code
 * point by code point with an asterisk added after each tenth one.
 */
package com.welromex.config;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.z.IntIterator;

/**
* A filter that marks text output by inserting an asterisk after every tenth character.
*/

public class EvaluationNuisance extends ProxyReceiver {

    public EvaluationNuisance(Receiver next) {
        super(next);
    }

    @Override
    public void characters(UnicodeString chars, Location loc, int properties) throws XPathException {
        UnicodeBuilder fsb = new UnicodeBuilder(chars.length32()+20);
        int i = 0;
        IntIterator iter = chars.codePoints();
        while (iter.hasNext()) {
            fsb.append(iter.next());
            // i counts code points from 0 and restarts on each call, so the asterisk follows
            // positions 9, 19 and so on; for example "abcdefghijkl" becomes "abcdefghij*kl".
            if (i++ % 10 == 9) {
                fsb.append('*');
            }
        }
        super.characters(fsb.toUnicodeString(), loc, properties);
    }
}
