// Stand-in for the engine's atomic type.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AtomicValue;

public interface AtomicType extends PlainType, SimpleType {

    @Override
    default boolean isAtomicType() {
        return true;
    }

    @Override
    default AtomicType getPrimitiveItemType() {
        return this;
    }

    @Override
    default AtomicType getAtomizedItemType() {
        return this;
    }

    default boolean isPrimitiveType() {
        return false;
    }

    default boolean isAbstract() {
        return false;
    }

    default StringConverter getStringConverter(ConversionRules rules) {
        throw new UnsupportedOperationException("AtomicType.getStringConverter");
    }

    default ValidationFailure validate(AtomicValue primValue, UnicodeString lexicalValue, ConversionRules rules) {
        throw new UnsupportedOperationException("AtomicType.validate");
    }

    default boolean isOrdered(boolean optimistic) {
        return false;
    }

    default net.sf.saxon.om.StructuredQName getStructuredQName() {
        return null;
    }
}
