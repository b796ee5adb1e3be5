// Stand-in for the engine's sequence utilities.
package net.sf.saxon.om;

import net.sf.saxon.value.EmptySequence;

public final class SequenceTool {

    private SequenceTool() {
    }

    public static GroundedValue itemOrEmpty(Item item) {
        return item == null ? EmptySequence.getInstance() : item;
    }

    public static Sequence[] fromItems(Item... items) {
        Sequence[] result = new Sequence[items.length];
        System.arraycopy(items, 0, result, 0, items.length);
        return result;
    }

    public static Sequence toLazySequence(SequenceIterator iterator) {
        return new LazySequence(iterator);
    }

    public static Sequence[] makeSequenceArray(int length) {
        return new Sequence[length];
    }

    public static void supply(SequenceIterator iter, ItemConsumer<? super Item> consumer)
            throws net.sf.saxon.trans.XPathException {
        for (Item item; (item = iter.next()) != null; ) {
            consumer.accept(item);
        }
    }

    @FunctionalInterface
    public interface ItemConsumer<T> {
        void accept(T item) throws net.sf.saxon.trans.XPathException;
    }

    public static GroundedValue toGroundedValue(SequenceIterator iterator) {
        return net.sf.saxon.value.SequenceExtent.from(iterator);
    }
}
