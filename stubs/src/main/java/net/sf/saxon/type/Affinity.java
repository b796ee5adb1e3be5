// Stand-in for the engine's relationship between two types.
package net.sf.saxon.type;

public enum Affinity {
    SAME_TYPE, SUBSUMES, SUBSUMED_BY, OVERLAPS, DISJOINT
}
