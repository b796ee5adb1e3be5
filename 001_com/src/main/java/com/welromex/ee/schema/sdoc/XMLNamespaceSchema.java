/*
 * Builds a prepared schema for the XML namespace in code, with no schema document to parse.
 * Declarations are added one after another to a SingleNamespaceSchema: a union of a built-in type
 * and a zero-length string type used for xml:lang, an enumerated restriction allowing default and
 * preserve, an anyURI attribute and an ID attribute. Each new type is registered with addType
 * before the attribute that uses it is declared. A fresh SchemaCompiler is created only so that
 * the enumeration facets can be merged.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.EnumerationFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.LengthFacet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

/**
 * This class synthetically creates an EE PreparedSchema object for the namespace http://www.w3.org/XML/1998/namespace
 */

public class XMLNamespaceSchema {

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {

        SchemaCompiler compiler = new SchemaCompiler(config);

        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceUri.XML);

        // --------------------------------
        // Declare xml:lang.
        // --------------------------------

        List<TypeReference> members = new ArrayList<>(2);
        // This first union member is referenced by fingerprint alone, unlike zlsRef below, which
        // also has its target set.
        members.add(new TypeReference(555, config, null));

        // --------------------------------
        // Declare zero length string type
        // --------------------------------

        UserAtomicType zls = new UserAtomicType(config);
        zls.setBaseTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        // The fingerprint is allocated in the configuration's name pool, so that the new type name
        // has a fingerprint to be referenced by.
        zls.setTypeName(new StructuredQName("saxon", NamespaceUri.SAXON, "zero-length-string"),
                        config.getNamePool().allocateFingerprint(NamespaceUri.SAXON, "zero-length-string"));

        schema.addType(zls);
        List<Facet> facetList = new ArrayList<>(1);
        LengthFacet lengthFacet = new LengthFacet();
        // A length of 0 narrows xs:string to the empty string, which lets xml:lang accept an empty
        // value through the union's second member.
        lengthFacet.setNumericValue(0);
        facetList.add(lengthFacet);
        zls.setFacetList(facetList);

        TypeReference zlsRef = new TypeReference(zls.getFingerprint(), config, null);
        // Setting the target ties the reference directly to the type object just built.
        zlsRef.setTarget(zls);
        members.add(zlsRef);

        UserUnionType u = new UserUnionType(config);
        // Member order follows the list: the built-in member comes first, then the zero-length
        // string.
        u.setMemberTypeReferences(members);
        u.setTypeName(StandardNames.getStructuredQName(389), 389);
        schema.addType(u);

        // The xml:lang attribute declaration.
        
        AttributeDecl xmlLang = new AttributeDecl(schema.getConfiguration(), true);
        xmlLang.setAttributeName(new StructuredQName("xml", NamespaceUri.XML, "lang"));
        xmlLang.setSimpleType(u);
        schema.addAttributeDecl(xmlLang);

        // --------------------------------
        // Declare xml:space.
        // --------------------------------

        UserAtomicType sp = new UserAtomicType(config);
        sp.setBaseTypeReference(new TypeReference(559, config, null));
        sp.setTypeName(StandardNames.getStructuredQName(390),
                       390);
        facetList = new ArrayList<>(1);
        EnumerationFacet defaultFacet = new EnumerationFacet();
        defaultFacet.setValue("default");
        EnumerationFacet preserveFacet = new EnumerationFacet();
        preserveFacet.setValue("preserve");
        facetList.add(defaultFacet);
        facetList.add(preserveFacet);
        sp.setFacetList(facetList);
        // Any SchemaException is turned into an AssertionError, so buildSchema declares no checked
        // exception.
        try {
            sp.mergeEnumerationFacets(compiler);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }
        schema.addType(sp);

        // The actual declaration.
        AttributeDecl xmlSpace = new AttributeDecl(schema.getConfiguration(), true);
        xmlSpace.setAttributeName(StandardNames.getStructuredQName(386));
        xmlSpace.setSimpleType(sp);
        schema.addAttributeDecl(xmlSpace);

        // --------------------------------
        // Declare xml:base.
        // --------------------------------

        AttributeDecl xmlBase = new AttributeDecl(schema.getConfiguration(), true);
        xmlBase.setAttributeName(StandardNames.getStructuredQName(385));
        // Built-in types are used directly for the last two attributes, so no new type is
        // registered for them.
        xmlBase.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xmlBase);

        // --------------------------------
        // Declare xml:id.
        // --------------------------------

        AttributeDecl xmlId = new AttributeDecl(schema.getConfiguration(), true);
        xmlId.setAttributeName(StandardNames.getStructuredQName(388));
        xmlId.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(xmlId);

        return schema;
    }
}
