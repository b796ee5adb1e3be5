// Stand-in for the engine's sequence of atomic values.
package net.sf.saxon.om;

import net.sf.saxon.value.AtomicValue;

public interface AtomicSequence extends GroundedValue, Iterable<AtomicValue> {

    @Override
    default java.util.Iterator<AtomicValue> iterator() {
        return new java.util.Iterator<AtomicValue>() {
            private int next = 0;

            public boolean hasNext() {
                return next < getLength();
            }

            public AtomicValue next() {
                return itemAt(next++);
            }
        };
    }

    @Override
    AtomicValue itemAt(int n);

    @Override
    default net.sf.saxon.str.UnicodeString getUnicodeStringValue() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getLength(); i++) {
            sb.append(i == 0 ? "" : " ").append(itemAt(i).getUnicodeStringValue());
        }
        return net.sf.saxon.str.StringView.of(sb.toString());
    }

    default net.sf.saxon.str.UnicodeString getCanonicalLexicalRepresentation() {
        return getUnicodeStringValue();
    }


    @Override
    default AtomicValue head() {
        return getLength() == 0 ? null : itemAt(0);
    }
}
