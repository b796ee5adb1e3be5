// Stand-in for the engine's atomic array.
package net.sf.saxon.om;

public class AtomicArray implements AtomicSequence {

    private final java.util.List<net.sf.saxon.value.AtomicValue> content = new java.util.ArrayList<>();

    public AtomicArray(java.util.List<? extends net.sf.saxon.value.AtomicValue> list) {
        content.addAll(list);
    }

    public AtomicArray(SequenceIterator iter) throws net.sf.saxon.trans.XPathException {
        Item item;
        while ((item = iter.next()) != null) {
            content.add((net.sf.saxon.value.AtomicValue) item);
        }
    }

    @Override
    public net.sf.saxon.value.AtomicValue itemAt(int n) {
        return n >= 0 && n < content.size() ? content.get(n) : null;
    }

    @Override
    public int getLength() {
        return content.size();
    }
}
