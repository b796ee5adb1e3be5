// Stand-in for the engine's item: a node or an atomic value.
package net.sf.saxon.om;

public interface Item {
}
