// Stand-in for the engine's any type.
package net.sf.saxon.type;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;

public final class AnyType implements ComplexType {
    private static final AnyType THE_INSTANCE = new AnyType();
    private static final StructuredQName NAME = new StructuredQName("xs", NamespaceUri.SCHEMA, "anyType");

    private AnyType() {
    }

    public static AnyType getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return NAME;
    }

    @Override
    public int getFingerprint() {
        return StandardNames.XS_ANY_TYPE;
    }

    @Override
    public ComplexVariety getVariety() {
        return ComplexVariety.MIXED;
    }

    @Override
    public boolean isEmptiable() {
        return true;
    }

    @Override
    public String toString() {
        return "xs:anyType";
    }
}
