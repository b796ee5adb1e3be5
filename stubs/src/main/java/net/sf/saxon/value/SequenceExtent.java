// Stand-in for the engine's sequence held as a list of items.
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public abstract class SequenceExtent implements GroundedValue {

    public static SequenceExtent from(SequenceIterator iter) {
        List<Item> items = new ArrayList<>();
        Item it;
        while ((it = iter.next()) != null) {
            items.add(it);
        }
        return new Of<>(items);
    }

    public static GroundedValue makeSequenceExtent(List<? extends Item> items) {
        return new Of<>(items);
    }

    public static class Of<T extends Item> extends SequenceExtent {

        private final List<T> items;

        public Of(List<T> items) {
            this.items = new ArrayList<>(items);
        }

        public Of(T[] items) {
            this(java.util.Arrays.asList(items));
        }

        @Override
        public Item itemAt(int n) {
            return n >= 0 && n < items.size() ? items.get(n) : null;
        }

        @Override
        public int getLength() {
            return items.size();
        }
    }
}
