// Stand-in for the engine's open content variety.
package net.sf.saxon.type;

public enum OpenContentVariety {
    ABSENT, NONE, INTERLEAVE, SUFFIX
}
