// Stand-in for the engine's simple schema type.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Whitespace;

public interface SimpleType extends SchemaType {

    @Override
    default boolean isSimpleType() {
        return true;
    }

    default boolean isListType() {
        return false;
    }

    default boolean isUnionType() {
        return false;
    }

    default boolean isBuiltInType() {
        return false;
    }

    default boolean isNamespaceSensitive() {
        return false;
    }

    default int getWhitespaceAction() {
        return Whitespace.COLLAPSE;
    }

    default SchemaType getBuiltInBaseType() {
        return null;
    }

    /**
     * Throws in this stub, whereas Saxon returns null for valid content or a ValidationFailure
     * describing the problem.
     */
    default ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        throw new UnsupportedOperationException("SimpleType.validateContent");
    }

    default AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        throw new UnsupportedOperationException("SimpleType.getTypedValue");
    }
}
