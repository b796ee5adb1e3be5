/*
 * Checks the EE vendor function set in the Saxon namespace. It builds its own functions only at
 * the listed arities and returns null at others. Names it doesn't define itself are answered with
 * the PE set's details.
 */
package com.welromex.ee.extfn;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.functions.extfn.VendorFunctionSetPE;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;

import org.junit.jupiter.api.Test;

class VendorFunctionSetEETest {

    private final VendorFunctionSetEE set = VendorFunctionSetEE.getInstance();

    @Test
    void addsTheEEFunctionsAtTheirAritiesOnTopOfThePEOnes() throws XPathException {
        assertEquals(NamespaceUri.SAXON, set.getNamespace());
        assertInstanceOf(CompileXPath.class, set.makeFunction("compile-XPath", 3));
        assertInstanceOf(SchemaFn.class, set.makeFunction("schema", 0));
        assertInstanceOf(SchemaFn.class, set.makeFunction("schema", 2));
        assertInstanceOf(SchemaTypeFn.class, set.makeFunction("schema-type", 1));
        assertInstanceOf(StreamFn.class, set.makeFunction("stream", 1));
        for (int arity = 1; arity <= 3; arity++) {
            assertInstanceOf(ValidateFn.class, set.makeFunction("validate", arity));
        }
        // Unlisted arities give null instead of throwing.
        assertNull(set.makeFunction("compile-XPath", 1));
        assertNull(set.makeFunction("schema", 1));
        assertNull(set.makeFunction("validate", 4));
        // A PE function comes back as the very same details object. validate exists only in the EE
        // set.
        assertSame(VendorFunctionSetPE.getInstance().getFunctionDetails("analyze-uri", 1),
                set.getFunctionDetails("analyze-uri", 1));
        assertNull(VendorFunctionSetPE.getInstance().getFunctionDetails("validate", 1));
    }
}
