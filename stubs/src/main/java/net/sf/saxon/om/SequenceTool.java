// Stand-in for the engine's sequence utilities.
package net.sf.saxon.om;

import net.sf.saxon.value.EmptySequence;

public final class SequenceTool {

    private SequenceTool() {
    }

    public static AttributeMap attributeMapFromList(java.util.List<AttributeInfo> list) {
        return list.isEmpty() ? EmptyAttributeMap.getInstance() : AttributeMap.fromList(list);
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

    public static boolean supportsGetLength(SequenceIterator iter) {
        return iter instanceof net.sf.saxon.expr.LastPositionFinder
                && ((net.sf.saxon.expr.LastPositionFinder) iter).supportsGetLength();
    }

    public static int getLength(SequenceIterator iter) throws net.sf.saxon.trans.XPathException {
        if (iter instanceof net.sf.saxon.expr.LastPositionFinder) {
            return ((net.sf.saxon.expr.LastPositionFinder) iter).getLength();
        }
        throw new UnsupportedOperationException("SequenceTool.getLength");
    }

    public static net.sf.saxon.str.UnicodeString getStringValue(GroundedValue value) throws net.sf.saxon.trans.XPathException {
        return net.sf.saxon.str.StringView.of(stringify(value));
    }

    public static String stringify(GroundedValue value) throws net.sf.saxon.trans.XPathException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.getLength(); i++) {
            sb.append(i == 0 ? "" : " ").append(value.itemAt(i).getStringValue());
        }
        return sb.toString();
    }

    public static Item itemAt(GroundedValue value, int index) {
        return value.itemAt(index);
    }
}
