// Stand-in for the engine's any simple type.
package net.sf.saxon.type;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;

public final class AnySimpleType implements SimpleType {
    private static final AnySimpleType THE_INSTANCE = new AnySimpleType();
    private static final StructuredQName NAME = new StructuredQName("xs", NamespaceUri.SCHEMA, "anySimpleType");

    private AnySimpleType() {
    }

    public static AnySimpleType getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return NAME;
    }

    @Override
    public int getFingerprint() {
        return StandardNames.XS_ANY_SIMPLE_TYPE;
    }

    @Override
    public SchemaType getBaseType() {
        return AnyType.getInstance();
    }

    @Override
    public boolean isBuiltInType() {
        return true;
    }

    @Override
    public String toString() {
        return "xs:anySimpleType";
    }
}
