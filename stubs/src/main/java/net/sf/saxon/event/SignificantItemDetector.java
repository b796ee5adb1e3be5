// Stand-in for the engine's significant item detector.
package net.sf.saxon.event;

public class SignificantItemDetector {
}
