/*
 * Turns the attributes of an xs:anyAttribute element into an AttributeWildcard. prepareAttributes
 * checks which attribute names are allowed and fills the wildcard's allowed namespaces, disallowed
 * namespaces, disallowed QNames and processContents setting, and validate rejects notNamespace
 * unless the compiler's language version is 11. getWildcard returns null until prepareAttributes
 * has run.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.SchemaException;

/**
  * Handler for xs:anyAttribute elements in a schema
  */


public class XSDAnyAttribute extends AnnotationParent {

    private AttributeWildcard wildcard = null;

    public XSDAnyAttribute() {
    }

    protected void prepareAttributes() throws SchemaException {

        // A new wildcard is built on each call, so settings from an earlier call are dropped, and
        // this element is its locator.
        wildcard = new AttributeWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);

        AttributeMap  atts = attributes();
        String[] allowed = new String[]{"id", "namespace", "notNamespace", "notQName", "processContents"};
        allowAttributes(atts, allowed);

        checkMutuallyExclusiveAttributes("namespace", "notNamespace");

        // The namespace, notNamespace and notQName strings are all parsed into the same inner
        // wildcard object by the inherited helpers.
        String att_namespace = atts.getValue(NamespaceUri.NULL, "namespace");
        if (att_namespace != null) {
            processAllowedNamespaces(att_namespace, wildcard.getWildcard());
        }
        att_namespace = atts.getValue(NamespaceUri.NULL, "notNamespace");
        if (att_namespace != null) {
            processDisallowedNamespaces(att_namespace, wildcard.getWildcard());
        }

        att_namespace = atts.getValue(NamespaceUri.NULL, "notQName");
        if (att_namespace != null) {
            processDisallowedQNames(att_namespace, wildcard.getWildcard());
        }

        att_namespace = atts.getValue(NamespaceUri.NULL, "processContents");
        if (att_namespace != null) {
            // A value that XSDAny.isProcessName rejects is reported, and the wildcard keeps the
            // processContents setting it was built with.
            if (XSDAny.isProcessName(att_namespace)) {
                wildcard.getWildcard().setProcessContents(att_namespace);
            } else {
                invalidAttributeValue("processContents", att_namespace, null);
            }
        }

        processId();

    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
    	super.validate(compiler);
    	// This reads the raw attribute again rather than the wildcard, and compares against 11
    	// directly, so any other version value, such as 10, raises the error.
    	if (getAttributeValue(NamespaceUri.NULL, "notNamespace") != null && compiler.getLanguageVersion() != 11) {
    		error("The notNamespace attribute requires XSD 1.1 to be enabled");
    		
    	}
	}

    public AttributeWildcard getWildcard() {
        return wildcard;
    }

}
