// Stand-in for the engine's map function set.
package net.sf.saxon.ma.map;

public class MapFunctionSet {
}
