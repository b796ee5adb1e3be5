/*
 * Checks that compiling a union simple type leaves its working type attached to the same element
 * declaration that was set as the union's context component.
 */
package com.welromex.ee.schema.sdoc;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;

import org.junit.jupiter.api.Test;

class SimpleTypeDefinitionTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    void unionWorkingTypeKeepsItsContextComponent() throws Exception {
        // The error reporter factory returns a reporter that does nothing, so the test rests only
        // on fixup's return value and the identity check.
        config.setErrorReporterFactory(c -> e -> { });
        ElementDecl context = new ElementDecl(config, false, null);
        SimpleTypeDefinition union = new SimpleTypeDefinition(config);
        union.setTypeName(new StructuredQName("", NamespaceUri.ANONYMOUS, "u"), 2000);
        union.setDerivationMethod(SchemaType.DERIVATION_UNION);
        union.addMemberType(new TypeReference(BuiltInAtomicType.INTEGER.getFingerprint(), config, null));
        union.setContextComponent(context);
        // fixup has to report success before the working type is read; the union's only member is
        // the built-in integer type, referenced by fingerprint.
        assertTrue(union.fixup(new SchemaCompiler(config)));
        assertSame(context, union.getWorkingType().getContextComponent());
    }
}
