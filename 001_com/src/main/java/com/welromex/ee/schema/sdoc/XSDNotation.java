/*
 * Builds a Notation component from an xs:notation element, copying the name and the public and
 * system identifiers from its attributes. Errors are reported for a missing or invalid name and
 * for a notation with neither identifier. getNotation returns the result.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Notation;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

public class XSDNotation extends AnnotationParent {

    private Notation notation;

    @Override
    protected void prepareAttributes() throws SchemaException {
        notation = new Notation(getSchema().getConfiguration(), this);
        AttributeMap atts = attributes();
        final String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);
        processId();
        String name = atts.getValue(NamespaceUri.NULL, "name");
        if (name == null) {
            missingAttribute("name");
            // Derives a placeholder from this element's hashCode so processing can continue after
            // the missing-attribute report.
            name = "unnamed-notation-" + hashCode();
        }
        StructuredQName nc;
        try {
            nc = getComponentName(name, 1);
        } catch (SchemaException err) {
            error(err.getMessage());
            // The invalid-name marker stands in so the notation still gets a name and processing
            // continues.
            nc = StandardNames.SQ_XS_INVALID_NAME;
        }
        notation.setNotationName(nc);
        String publicAtt = atts.getValue(NamespaceUri.NULL, "public");
        if (publicAtt != null) {
            notation.setNotationPublicId(publicAtt);
        }
        String systemAtt = atts.getValue(NamespaceUri.NULL, "system");
        if (systemAtt != null) {
            notation.setNotationSystemId(systemAtt);
        }
        // Either identifier alone is enough; only the absence of both is an error.
        if (publicAtt == null && systemAtt == null) {
            error("A notation must have either a public identifier or a system identifier");
        }
    }

    public Notation getNotation() {
        return notation;
    }

}
