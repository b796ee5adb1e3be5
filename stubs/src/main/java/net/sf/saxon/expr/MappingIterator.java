// Stand-in for the engine's mapping iterator.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

public class MappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final MappingFunction action;
    private SequenceIterator results;

    public MappingIterator(SequenceIterator base, MappingFunction action) {
        this.base = base;
        this.action = action;
    }

    public static SequenceIterator map(SequenceIterator base, MappingFunction action) {
        return new MappingIterator(base, action);
    }

    @Override
    public Item next() {
        while (true) {
            if (results != null) {
                Item next = results.next();
                if (next != null) {
                    return next;
                }
                results = null;
            }
            Item item = base.next();
            if (item == null) {
                return null;
            }
            try {
                results = action.map(item);
            } catch (XPathException e) {
                throw new UncheckedXPathException(e);
            }
        }
    }

    /**
     * Closes only the base; Saxon also closes the current results iterator.
     */
    @Override
    public void close() {
        base.close();
    }
}
