// Stand-in for the engine's focus iterator.
package net.sf.saxon.om;

public class FocusIterator {
}
