// Stand-in for the engine's visibility provenance.
package net.sf.saxon.trans;

public enum VisibilityProvenance {
    DEFAULTED
}
