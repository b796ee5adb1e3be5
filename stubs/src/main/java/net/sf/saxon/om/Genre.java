// Stand-in for the engine's item genres.
package net.sf.saxon.om;

public enum Genre {
    ANY, ATOMIC, NODE, FUNCTION, MAP, ARRAY, EXTERNAL
}
