// Stand-in for the engine's int empty set.
package net.sf.saxon.z;

public class IntEmptySet {
}
