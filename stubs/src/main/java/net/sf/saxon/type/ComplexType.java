// Stand-in for the engine's complex type.
package net.sf.saxon.type;

import net.sf.saxon.z.IntHashSet;

public interface ComplexType extends SchemaType {

    @Override
    default boolean isComplexType() {
        return true;
    }

    default ComplexVariety getVariety() {
        throw new UnsupportedOperationException("ComplexType.getVariety");
    }

    default boolean isAbstract() {
        return false;
    }

    default boolean isSimpleContent() {
        return getVariety() == ComplexVariety.SIMPLE;
    }

    default boolean isMixedContent() {
        return getVariety() == ComplexVariety.MIXED;
    }

    default boolean isEmptyContent() {
        return getVariety() == ComplexVariety.EMPTY;
    }

    default boolean isAllContent() {
        return false;
    }

    default boolean isEmptiable() throws MissingComponentException {
        throw new UnsupportedOperationException("ComplexType.isEmptiable");
    }

    default String getPreferredJsonLayout() {
        return null;
    }

    /**
     * Null even for simple content here; Saxon returns the simple type of the content.
     */
    default SimpleType getSimpleContentType() throws MissingComponentException {
        return null;
    }

    default void gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) throws SchemaException {
        throw new UnsupportedOperationException("ComplexType.gatherAllPermittedChildren");
    }

    default void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException {
        throw new UnsupportedOperationException("ComplexType.gatherAllPermittedDescendants");
    }

    default SchemaType getDescendantElementType(int elementName) throws SchemaException {
        throw new UnsupportedOperationException("ComplexType.getDescendantElementType");
    }

    default int getDescendantElementCardinality(int elementName) throws SchemaException {
        throw new UnsupportedOperationException("ComplexType.getDescendantElementCardinality");
    }
}
