// Stand-in for the engine's significant item detector.
package net.sf.saxon.event;

public class SignificantItemDetector {
    public static boolean isSignificant(net.sf.saxon.om.Item item) {
        throw new UnsupportedOperationException("SignificantItemDetector.isSignificant");
    }
}
