// Stand-in for the engine's int range set.
package net.sf.saxon.z;

public class IntRangeSet {
}
