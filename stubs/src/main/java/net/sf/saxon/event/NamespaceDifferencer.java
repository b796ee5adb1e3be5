// Stand-in for the engine's namespace differencer.
package net.sf.saxon.event;

public class NamespaceDifferencer extends ProxyReceiver {

    public NamespaceDifferencer(Receiver next) {
        super(next);
    }
}

