/*
 * Contract for components that write themselves through a SchemaModelSerializer's output calls.
 */
package com.welromex.ee.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;

public interface SerializableSchemaComponent {

    void serialize(SchemaModelSerializer out)
    throws MissingComponentException, XPathException;
}
