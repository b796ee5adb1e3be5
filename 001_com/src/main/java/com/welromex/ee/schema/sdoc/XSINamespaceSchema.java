package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserListType;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

/**
 * This class synthetically creates an EE PreparedSchema object for the namespace
 * http://www.w3.org/2001/XMLSchema-instance
 */

public class XSINamespaceSchema {

    /**
     * Builds the schema for the XSI namespace in code, without reading a schema document. The
     * result declares xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation as
     * global attributes.
     *
     * @param config the configuration
     * @return the schema for the XSI namespace
     * @throws SchemaException if a component of the schema cannot be built
     */
    public static PreparedSchema buildSchema(EnterpriseConfiguration config) throws SchemaException {

        // The XSI attributes are built directly in code, so no schema document is needed for this
        // namespace.
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceUri.SCHEMA_INSTANCE);

        // xsi:type holds the name of a type.
        AttributeDecl xsiType = new AttributeDecl(config, true);
        xsiType.setAttributeName(new StructuredQName("xsi", NamespaceUri.SCHEMA_INSTANCE, "type"));
        xsiType.setSimpleType(BuiltInAtomicType.QNAME);
        schema.addAttributeDecl(xsiType);

        // xsi:nil says whether an element is nilled.
        AttributeDecl xsiNil = new AttributeDecl(config, true);
        xsiNil.setAttributeName(new StructuredQName("xsi", NamespaceUri.SCHEMA_INSTANCE, "nil"));
        xsiNil.setSimpleType(BuiltInAtomicType.BOOLEAN);
        schema.addAttributeDecl(xsiNil);

        // xsi:schemaLocation is a list of URIs (pairs of namespace and location), so its type is
        // an anonymous list of xs:anyURI derived from xs:anySimpleType.
        UserListType uriList = new UserListType(config);
        // Targets are set on these references directly, so they never need resolving by name.
        TypeReference listBase = new TypeReference(573, config, null);
        listBase.setTarget(AnySimpleType.getInstance());
        uriList.setBaseTypeReference(listBase);
        uriList.setDerivationMethodName("list");
        // The list type gets a name and fingerprint in the anonymous namespace.
        uriList.setTypeName(new StructuredQName("", NamespaceUri.ANONYMOUS, "xsi-schemaLocation-type"),
                            config.getNamePool().allocateFingerprint(NamespaceUri.ANONYMOUS, "xsi-schemaLocation-type"));
        TypeReference itemType = new TypeReference(BuiltInAtomicType.ANY_URI.getFingerprint(), config, null);
        itemType.setTarget(BuiltInAtomicType.ANY_URI);
        uriList.setItemTypeReference(itemType);
        // The anonymous list type is registered with the schema as well as being referenced by
        // xsi:schemaLocation.
        schema.addAnonymousType(uriList);

        AttributeDecl xsiSchemaLocation = new AttributeDecl(config, true);
        xsiSchemaLocation.setAttributeName(new StructuredQName("xsi", NamespaceUri.SCHEMA_INSTANCE, "schemaLocation"));
        xsiSchemaLocation.setSimpleType(uriList);
        schema.addAttributeDecl(xsiSchemaLocation);

        // xsi:noNamespaceSchemaLocation holds a single URI.
        AttributeDecl xsiNoNamespaceSchemaLocation = new AttributeDecl(config, true);
        // xsi:noNamespaceSchemaLocation is a single xs:anyURI, not a list like xsi:schemaLocation.
        xsiNoNamespaceSchemaLocation.setAttributeName(
                new StructuredQName("xsi", NamespaceUri.SCHEMA_INSTANCE, "noNamespaceSchemaLocation"));
        xsiNoNamespaceSchemaLocation.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xsiNoNamespaceSchemaLocation);

        return schema;
    }
}
