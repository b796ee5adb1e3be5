// Stand-in for the engine's static information about the context item.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;

public class ContextItemStaticInfo {
    private final ItemType itemType;
    private final boolean maybeUndefined;

    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        this.itemType = itemType;
        this.maybeUndefined = maybeUndefined;
    }

    public ItemType getItemType() {
        return itemType;
    }
}
