// Stand-in for the engine's comment stripper.
package net.sf.saxon.event;

/**
 * Passes comments through here; the engine's stripper removes them.
 */
public class CommentStripper extends ProxyReceiver {

    public CommentStripper(Receiver next) {
        super(next);
    }
}
