// Stand-in for the engine's grounded value: a sequence held in memory.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public interface GroundedValue extends Sequence {

    Item itemAt(int n);

    int getLength();

    @Override
    default Item head() {
        return getLength() == 0 ? null : itemAt(0);
    }

    @Override
    default SequenceIterator iterate() {
        return new ListIterator<>(asList());
    }

    @Override
    default GroundedValue materialize() {
        return this;
    }

    default List<Item> asList() {
        List<Item> list = new ArrayList<>(getLength());
        for (int i = 0; i < getLength(); i++) {
            list.add(itemAt(i));
        }
        return list;
    }

    default Iterable<? extends Item> asIterable() {
        return asList();
    }

    default String getStringValue() throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getLength(); i++) {
            sb.append(i == 0 ? "" : " ").append(itemAt(i).getStringValue());
        }
        return sb.toString();
    }

    /**
     * Always throws in this stub; Saxon's default computes the sequence's effective boolean value.
     */
    default boolean effectiveBooleanValue() throws XPathException {
        throw new UnsupportedOperationException("GroundedValue.effectiveBooleanValue");
    }

    default net.sf.saxon.str.UnicodeString getUnicodeStringValue() throws XPathException {
        return net.sf.saxon.str.StringView.of(getStringValue());
    }

    default GroundedValue subsequence(int start, int length) {
        throw new UnsupportedOperationException("GroundedValue.subsequence");
    }

    default GroundedValue reduce() {
        return this;
    }

    default boolean containsNode(NodeInfo sought) throws XPathException {
        throw new UnsupportedOperationException("GroundedValue.containsNode");
    }
}
