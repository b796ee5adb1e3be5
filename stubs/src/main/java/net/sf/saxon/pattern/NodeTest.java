// Stand-in for the engine's node test (an item type matching nodes).
package net.sf.saxon.pattern;

import net.sf.saxon.type.ItemType;

public abstract class NodeTest implements ItemType {
}
