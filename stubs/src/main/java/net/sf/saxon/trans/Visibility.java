// Stand-in for the engine's visibility.
package net.sf.saxon.trans;

public enum Visibility {
    PUBLIC, PRIVATE, HIDDEN
}
