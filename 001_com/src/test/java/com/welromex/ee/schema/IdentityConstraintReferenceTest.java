/*
 * Checks that a reference to key k stays unresolved while the prepared schema lacks that key, and
 * resolves on a later try once the key is added.
 */
package com.welromex.ee.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

import org.junit.jupiter.api.Test;

class IdentityConstraintReferenceTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    IdentityConstraintReferenceTest() {
        // Errors are discarded, so the failed first attempt reports nothing anywhere.
        config.setErrorReporterFactory(c -> e -> { });
    }

    @Test
    void referenceToAKeyDeclaredLaterResolvesOnALaterTry() {
        SchemaCompiler compiler = new SchemaCompiler(config);
        PreparedSchema schema = new PreparedSchema(config);
        // The compiler must hold the prepared schema, because the key is added to that schema and
        // later tries find it there.
        compiler.setPreparedSchema(schema);
        StructuredQName k = new StructuredQName("", NamespaceUri.NULL, "k");
        IdentityConstraintReference ref = new IdentityConstraintReference(k, 599, config, null);
        ref.tryToResolve(compiler, false);
        assertFalse(ref.isResolved());
        Key key = new Key();
        key.setConfiguration(config);
        key.setConstraintName(k);
        // The key is found by its constraint name k, which matches the reference.
        schema.addIdentityConstraint(key);
        ref.tryToResolve(compiler, false);
        assertTrue(ref.isResolved());
    }
}
