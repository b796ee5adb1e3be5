// Stand-in for the engine's int to int hash map.
package net.sf.saxon.z;

public class IntToIntHashMap {
}
