// Stand-in for the engine's schema type (type annotation of nodes).
package net.sf.saxon.type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public interface SchemaType extends SchemaComponent {
    int DERIVATION_RESTRICTION = 1;
    int DERIVATION_EXTENSION = 2;
    int DERIVATION_UNION = 4;
    int DERIVATION_LIST = 8;
    int DERIVE_BY_SUBSTITUTION = 16;

    default net.sf.saxon.om.StructuredQName getStructuredQName() {
        return null;
    }

    default String getName() {
        StructuredQName name = getStructuredQName();
        return name == null ? "" : name.getLocalPart();
    }

    default NamespaceUri getTargetNamespace() {
        StructuredQName name = getStructuredQName();
        return name == null ? NamespaceUri.NULL : name.getNamespaceUri();
    }

    default String getEQName() {
        StructuredQName name = getStructuredQName();
        return name == null ? null : name.getEQName();
    }

    default String getDisplayName() {
        StructuredQName name = getStructuredQName();
        return name == null ? null : name.getDisplayName();
    }

    /**
     * Throws in this stub, unlike Saxon, where each schema type reports the fingerprint of its
     * name.
     */
    default int getFingerprint() {
        throw new UnsupportedOperationException("SchemaType.getFingerprint");
    }

    default boolean isAnonymousType() {
        return false;
    }

    default boolean isComplexType() {
        return false;
    }

    default boolean isSimpleType() {
        return false;
    }

    default boolean isAtomicType() {
        return false;
    }

    default boolean isIdType() throws MissingComponentException {
        return false;
    }

    default boolean isIdRefType() throws MissingComponentException {
        return false;
    }

    default int getBlock() {
        return 0;
    }

    default SchemaType getBaseType() {
        return null;
    }

    default int getDerivationMethod() {
        return 0;
    }

    default int getFinalProhibitions() {
        return 0;
    }

    default boolean allowsDerivation(int derivation) {
        return (getFinalProhibitions() & derivation) == 0;
    }

    default void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        throw new UnsupportedOperationException("SchemaType.checkTypeDerivationIsOK");
    }

    default String getDescription() {
        return getDisplayName();
    }

    default boolean isSameType(SchemaType other) {
        return this == other;
    }

    /**
     * Throws in this stub, whereas Saxon returns the node's typed value as a sequence of atomic
     * values.
     */
    default AtomicSequence atomize(NodeInfo node) throws XPathException {
        throw new UnsupportedOperationException("SchemaType.atomize");
    }

    default void analyzeContentExpression(Expression expression, int kind) throws XPathException {
        throw new UnsupportedOperationException("SchemaType.analyzeContentExpression");
    }
}
