package com.welromex.ee.schema;

import java.util.Stack;

import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * This interface provides methods which allow schema components to take part in the
 * passes of schema compilation: fixup, checking for cycles, validation, and elaboration.
 */

public interface UserSchemaComponent extends SchemaComponent {


    /**
     * Fix up the component
     */

    boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check there are no cycles in the type hierarchy
     *
     * @param seen     the type declarations already seen, starting with
     *                 the originating type but excluding this one
     * @param compiler the compiler being used for the schema
     * @throws SchemaException if there is a cycle
     */

    void lookForCycles(Stack<SchemaComponent> seen, SchemaCompiler compiler)
            throws SchemaException, MissingComponentException;


    /**
     * Validate the component.
     */

    boolean validate(SchemaCompiler engine) throws SchemaException;

    /**
     * Allow all components to elaborate their content model etc
     */

    void elaborate(SchemaCompiler compiler) throws SchemaException;
}
