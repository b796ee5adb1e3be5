package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * Class to represent any schema element in the xs namespace that Saxon doesn't recognize.
 */

public class UnknownElement extends SchemaElement {

    /**
     * Unrecognised schema elements accept any attributes and are not checked; all three methods do
     * nothing.
     */
    @Override
    protected void prepareAttributes() throws SchemaException {
    }


    @Override
    public void validateSubtree(SchemaCompiler compiler) {

    }

    @Override
    public void validate(SchemaCompiler compiler) {

    }
}
