// Stand-in for the engine's sender of a source document to a receiver.
package net.sf.saxon.event;

import javax.xml.transform.Source;

import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;

public class Sender {
    public static void send(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        // Always throws; Saxon sends the source's events to the receiver.
        throw new UnsupportedOperationException("Sender.send");
    }
}
