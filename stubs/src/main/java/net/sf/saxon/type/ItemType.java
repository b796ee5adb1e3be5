// Stand-in for the engine's item type.
package net.sf.saxon.type;

public interface ItemType {
}
