package com.welromex.ee.schema;

import net.sf.saxon.type.SchemaException;

/**
 * This represents the component of an identity constraint known as a selector,
 * a restricted XPath expression describing the nodes sought.
 */
public class IdentitySelector extends FieldOrSelector {

    /**
     * The XPath text is stored as given and is not parsed here.
     */
    public IdentitySelector(String xpath) throws SchemaException {
        setXPath(xpath);
    }

}
