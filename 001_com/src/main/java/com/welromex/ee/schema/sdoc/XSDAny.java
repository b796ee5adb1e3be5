/*
 * Builds an ElementWildcard from an xs:any element of a schema document. prepareAttributes creates
 * the wildcard, decides which attributes are allowed from the parent element, and copies namespace
 * constraints, occurrence bounds and processContents into it. validate afterwards rejects the
 * attributes that only XSD 1.1 allows when the compiler is set to any other version. Callers read
 * the result through getElementWildcard.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:any elements in schema documents
 */

public class XSDAny extends AnnotationParent {

    private ElementWildcard wildcard = null;

    @Override
    protected void prepareAttributes() throws SchemaException {
        wildcard = new ElementWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);

        AttributeMap atts = attributes();

        // Under a defaultOpenContent or openContent parent, minOccurs and maxOccurs are not in the
        // allowed list, so the wildcard keeps its default bounds there.
        if (getParent() instanceof XSDDefaultOpenContent ||
                getParent() instanceof XSDOpenContent) {
            String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        }

        checkMutuallyExclusiveAttributes("namespace", "notNamespace");

        String attValue = atts.getValue(NamespaceUri.NULL, "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue(NamespaceUri.NULL, "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue(NamespaceUri.NULL, "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue(NamespaceUri.NULL, "maxOccurs");
        if (attValue != null) {
            int max = processMaxOccurs(attValue);
            wildcard.setMaxOccurs(max);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "minOccurs");
        if (attValue != null) {
            int minOccurs = processMinOccurs(attValue);
            wildcard.setMinOccurs(minOccurs);
        }

        // A maximum of -1 skips the comparison. Otherwise minOccurs=3 with maxOccurs=2 reports an
        // error, while equal values pass.
        int maxOccurs = wildcard.getMaxOccurs();
        if (maxOccurs != -1) {
            if (wildcard.getMinOccurs() > maxOccurs) {
                error("maxOccurs must not be less than minOccurs");
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "processContents");
        if (attValue != null) {
            if (isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }

        processId();
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // These attributes were already copied into the wildcard in prepareAttributes; here they
        // are rejected only when the language version is not 11.
        if (getAttributeValue(NamespaceUri.NULL, "notNamespace") != null) {
            if (compiler.getLanguageVersion() != 11) {
                error("The notNamespace attribute requires XSD 1.1 to be enabled");
            }
        }
        if (getAttributeValue(NamespaceUri.NULL, "notQName") != null) {
            if (compiler.getLanguageVersion() != 11) {
                error("The notQName attribute requires XSD 1.1 to be enabled");
            }
        }
    }

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }

    protected static boolean isProcessName(String name) {
        // Matching is exact and case-sensitive, so "Lax" is reported as an invalid processContents
        // value.
        return "lax".equals(name) ||
                "skip".equals(name) ||
                "strict".equals(name);

    }

}
