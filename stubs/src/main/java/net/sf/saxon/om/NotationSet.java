// Stand-in for the engine's notation set.
package net.sf.saxon.om;

public interface NotationSet {

    boolean isDeclaredNotation(NamespaceUri uri, String local);
}
