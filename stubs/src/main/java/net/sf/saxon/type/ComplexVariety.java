// Stand-in for the engine's complex variety.
package net.sf.saxon.type;

public enum ComplexVariety {
    EMPTY, SIMPLE, ELEMENT_ONLY, MIXED
}
