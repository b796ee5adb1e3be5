/*
 * Builds a complex type whose content holds an optional element of that same type, followed by b.
 * After compiling, the type reports b's cardinality across all descendants as zero or more, since
 * each nesting level can hold another b.
 */
package com.welromex.ee.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.SchemaType;

import org.junit.jupiter.api.Test;

class UserComplexTypeTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    UserComplexTypeTest() {
        config.setErrorReporterFactory(c -> e -> { });
    }

    /**
     * Returns a reference whose target is already set to the given type.
     */
    private TypeReference typeReference(SchemaType target) {
        TypeReference ref = new TypeReference(AnyType.getInstance().getFingerprint(), config, null);
        ref.setTarget(target);
        return ref;
    }

    /**
     * Builds a particle for a fresh declaration in no namespace, with the given type, minOccurs
     * min and maxOccurs 1.
     */
    private ElementParticle element(String name, SchemaType type, int min) {
        ElementDecl decl = new ElementDecl(config, false, null);
        decl.setElementName(new StructuredQName("", NamespaceUri.NULL, name));
        decl.setTypeReference(typeReference(type));
        ElementParticle p = new ElementParticle(config, null);
        p.setReference(decl);
        p.setMinOccurs(min);
        p.setMaxOccurs(1);
        return p;
    }

    @Test
    void descendantCountThroughRecursiveContentIsUnbounded() throws Exception {
        // T = (a : T ?, b : xs:string)
        UserComplexType t = new UserComplexType(config, null);
        ElementParticle b = element("b", BuiltInAtomicType.STRING, 1);
        SequenceModelGroup seq = new SequenceModelGroup();
        // a has type t itself, which makes the content recursive, and minOccurs 0 lets the nesting
        // stop.
        seq.addParticle(element("a", t, 0));
        seq.addParticle(b);
        ModelGroupParticle content = new ModelGroupParticle(config, null);
        content.setTarget(seq);
        t.setVariety(ComplexVariety.ELEMENT_ONLY);
        t.setBaseTypeReference(new TypeReference(AnyType.getInstance().getFingerprint(), config, null));
        t.setParticle(content);
        SchemaCompiler compiler = new SchemaCompiler(config);
        t.compile(compiler);
        // b occurs once per level but the depth has no limit, so over all descendants the count is
        // unbounded.
        assertEquals(StaticProperty.ALLOWS_ZERO_OR_MORE,
                t.getDescendantElementCardinality(b.getDeclaration().getFingerprint()));
    }
}
