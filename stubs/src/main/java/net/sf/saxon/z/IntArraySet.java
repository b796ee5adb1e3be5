// Stand-in for the engine's int array set.
package net.sf.saxon.z;

public class IntArraySet {
}
