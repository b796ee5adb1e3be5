// Stand-in for the engine's array function set.
package net.sf.saxon.ma.arrays;

public class ArrayFunctionSet {
}
