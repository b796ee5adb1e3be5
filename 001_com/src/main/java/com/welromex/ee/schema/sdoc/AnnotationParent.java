package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * Class representing an XSD element that starts with [annotation]?.
 *
 * <!-- Category: abstract -->
 */
public abstract class AnnotationParent extends SchemaElement {


    public AnnotationParent() {

    }

    /**
     * Perform validation checks when all the children of this element have been
     * built: specifically, check that the only child, if any, is an <xsd:annotation>
     * @param compiler the compiler
     * @throws SchemaException if a schema error is detected
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Any child other than a single optional annotation is rejected, so a subclass that allows
        // more content must override this method.
        checkOnlyChildIsAnnotation();
    }


}
