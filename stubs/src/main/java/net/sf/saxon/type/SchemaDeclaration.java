// Stand-in for the engine's schema declaration.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;

public interface SchemaDeclaration {

    StructuredQName getComponentName();

    int getFingerprint();

    SchemaType getType() throws MissingComponentException;

    default boolean isAbstract() {
        return false;
    }

    default boolean isNillable() {
        return false;
    }

    default boolean hasTypeAlternatives() {
        return false;
    }

    default NodeTest makeSchemaNodeTest() throws MissingComponentException {
        throw new UnsupportedOperationException("SchemaDeclaration.makeSchemaNodeTest");
    }
}
