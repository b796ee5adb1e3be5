// Stand-in for the engine's focus tracking iterator.
package net.sf.saxon.om;

public class FocusTrackingIterator {
}
