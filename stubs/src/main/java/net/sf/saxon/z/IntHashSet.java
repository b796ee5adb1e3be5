// Stand-in for the engine's int hash set.
package net.sf.saxon.z;

public class IntHashSet {
}
