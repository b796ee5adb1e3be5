// Stand-in for the engine's int to int map.
package net.sf.saxon.z;

public class IntToIntMap<T> {
}
