// Stand-in for the engine's item: a node or an atomic value.
package net.sf.saxon.om;

import net.sf.saxon.str.UnicodeString;

public interface Item extends GroundedValue {

    default Genre getGenre() {
        return Genre.ANY;
    }

    default AtomicSequence atomize() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Item.atomize");
    }

    /**
     * Throws unless overridden; in Saxon every item must supply its string value.
     */
    default UnicodeString getUnicodeStringValue() {
        throw new UnsupportedOperationException("Item.getUnicodeStringValue");
    }

    @Override
    default String getStringValue() {
        return getUnicodeStringValue().toString();
    }

    @Override
    default Item itemAt(int n) {
        return n == 0 ? this : null;
    }

    @Override
    default int getLength() {
        return 1;
    }

    @Override
    default Item head() {
        return this;
    }
}
