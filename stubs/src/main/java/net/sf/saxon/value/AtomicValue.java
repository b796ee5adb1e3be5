// Stand-in for the engine's atomic value: compares by value.
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;

public abstract class AtomicValue implements Item, net.sf.saxon.om.AtomicSequence, AtomicMatchKey, ConversionResult {

    protected AtomicType typeLabel;

    public abstract BuiltInAtomicType getPrimitiveType();

    @Override
    public AtomicValue itemAt(int n) {
        return n == 0 ? this : null;
    }

    public UnicodeString getCanonicalLexicalRepresentation() {
        return getUnicodeStringValue();
    }

    @Override
    public AtomicValue head() {
        return this;
    }

    public AtomicType getItemType() {
        return typeLabel == null ? getPrimitiveType() : typeLabel;
    }

    @Override
    public abstract UnicodeString getUnicodeStringValue();

    @Override
    public String getStringValue() {
        return getUnicodeStringValue().toString();
    }

    public boolean isNaN() {
        return false;
    }

    public boolean isUntypedAtomic() {
        return false;
    }

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        throw new XPathException("Effective boolean value is not defined for " + getPrimitiveType(), "FORG0006");
    }

    public AtomicMatchKey getXPathMatchKey(StringCollator collator, int implicitTimezone) throws net.sf.saxon.trans.NoDynamicContextException {
        return this;
    }

    @Override
    public String toString() {
        return getStringValue();
    }

    public net.sf.saxon.type.UType getUType() {
        return getItemType().getUType();
    }
}
