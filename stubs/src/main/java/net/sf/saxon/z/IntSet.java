// Stand-in for the engine's int set.
package net.sf.saxon.z;

public class IntSet {
}
