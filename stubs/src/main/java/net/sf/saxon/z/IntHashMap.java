// Stand-in for the engine's int hash map.
package net.sf.saxon.z;

public class IntHashMap<T> {
}
