// Stand-in for the engine's push to receiver.
package net.sf.saxon.event;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.push.Document;

public class PushToReceiver {

    private final Receiver receiver;

    public PushToReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public Document document(boolean wellFormed) throws SaxonApiException {
        // Throws here, unlike Saxon, which returns a push Document writing to the receiver.
        throw new UnsupportedOperationException("PushToReceiver.document");
    }
}

