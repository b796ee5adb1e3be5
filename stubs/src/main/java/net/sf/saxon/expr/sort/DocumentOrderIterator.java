// Stand-in for the engine's iterator returning nodes sorted in document order, without duplicates.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class DocumentOrderIterator implements SequenceIterator {

    private final List<Item> sorted = new ArrayList<>();
    private int position = 0;

    public DocumentOrderIterator(SequenceIterator base, ItemOrderComparer comparer) {
        Item it;
        while ((it = base.next()) != null) {
            sorted.add(it);
        }
        sorted.sort(comparer::compare);
        for (int i = sorted.size() - 1; i > 0; i--) {
            if (comparer.compare(sorted.get(i), sorted.get(i - 1)) == 0) {
                sorted.remove(i);
            }
        }
    }

    @Override
    public Item next() {
        return position < sorted.size() ? sorted.get(position++) : null;
    }
}
