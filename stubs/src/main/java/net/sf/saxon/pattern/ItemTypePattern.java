// Stand-in for the engine's pattern matching items of a given type.
package net.sf.saxon.pattern;

import net.sf.saxon.type.ItemType;

public class ItemTypePattern extends Pattern {
    private final ItemType itemType;

    public ItemTypePattern(ItemType type) {
        this.itemType = type;
    }

    @Override
    public ItemType getItemType() {
        return itemType;
    }
}
