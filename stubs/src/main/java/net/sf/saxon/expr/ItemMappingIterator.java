// Stand-in for the engine's iterator applying an item mapping function to each base item.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

public class ItemMappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final ItemMappingFunction action;

    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action) {
        this.base = base;
        this.action = action;
    }

    @Override
    public Item next() {
        Item item;
        while ((item = base.next()) != null) {
            try {
                Item mapped = action.mapItem(item);
                if (mapped != null) {
                    return mapped;
                }
            } catch (XPathException e) {
                throw new UncheckedXPathException(e);
            }
        }
        return null;
    }

    @Override
    public void close() {
        base.close();
    }

    public static SequenceIterator map(SequenceIterator base, ItemMappingFunction action) {
        return new ItemMappingIterator(base, action);
    }

    public SequenceIterator getBaseIterator() {
        return base;
    }

    public ItemMappingFunction getMappingFunction() {
        return action;
    }
}
