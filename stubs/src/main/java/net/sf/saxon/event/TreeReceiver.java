// Stand-in for the engine's tree receiver.
package net.sf.saxon.event;

/**
 * append() passes items straight on in this stub, where Saxon's TreeReceiver breaks them into
 * events.
 */
public class TreeReceiver extends ProxyReceiver {
    public TreeReceiver(Receiver nextInChain) {
        super(nextInChain);
    }
}
