/*
 * Handles an xs:annotation element of a schema document: only an id attribute is allowed, and
 * validate reports every child element whose fingerprint is not one of the two permitted ones.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:annotation elements in schema documents
 */

public class XSDAnnotation extends SchemaElement {


    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id"};
        allowAttributes(atts, allowed);
        processId();
    }


    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp != 581 && fp != 590) {
                illegalElement(child);
            }
        }
    }

}
