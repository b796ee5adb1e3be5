// Stand-in for the engine's path maintainer.
package net.sf.saxon.event;

import net.sf.saxon.om.AbsolutePath;

public class PathMaintainer extends ProxyReceiver {

    public PathMaintainer(Receiver next) {
        super(next);
    }

    public AbsolutePath getAbsolutePath() {
        // Throws here, unlike Saxon, which returns the current element's path.
        throw new UnsupportedOperationException("PathMaintainer.getAbsolutePath");
    }
}

