// Stand-in for the engine's durability.
package net.sf.saxon.om;

public enum Durability {
    LASTING, TEMPORARY, MUTABLE, FLEETING
}
