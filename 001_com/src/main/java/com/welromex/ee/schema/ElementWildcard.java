/*
 * Represents a particle whose term is an element wildcard, pairing a Wildcard with the particle's
 * occurrence bounds. Fixup and compile have nothing to resolve, and validation is delegated to the
 * wildcard. Queries for a given element name first test the name against the wildcard. Its
 * processContents value then decides which type is reported, using global declarations from the
 * configuration's super schema. In permitted-element sets the wildcard is represented by the
 * marker -1 rather than by names.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.z.IntHashSet;

public class ElementWildcard extends Particle {

    /**
     * The term this particle wraps. Copies made by copy share this same instance.
     */
    private Wildcard wildcard;

    public ElementWildcard(EnterpriseConfiguration config) {
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    /**
     * Creates a fresh Wildcard and then replaces it with this particle's wildcard, so both
     * particles refer to one object.
     */
    public ElementWildcard copy() {
        ElementWildcard e = new ElementWildcard(getConfiguration());
        e.wildcard = this.wildcard;
        e.setMinOccurs(this.getMinOccurs());
        e.setMaxOccurs(this.getMaxOccurs());
        return e;
    }

    public ElementWildcard(Wildcard wc) {
        wildcard = wc;
    }


    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Test whether the particle can match the empty sequence
     * @return true if the particle is emptiable
     */

    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    /**
     * Most terms can't be pointless, so we return false by default
     * @param container
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Get the {@link Term} for this particle
     * @return the term. In the case of an element wildcard, it is the Wildcard itself
     */

    public Term getTerm() {
        return wildcard;
    }

    /**
     * There is no reference to resolve, so this always succeeds.
     */
    public boolean fixup(SchemaCompiler compiler) {
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Perform validation operations that are required prior to sort key definitions being
     * available
     */
    public void compile(SchemaCompiler compiler) {
        // no action required
    }


    /**
     * A name not matched by the wildcard gives null. With "skip", the result is AnyType whatever
     * is declared. With "strict", it is the global declaration's type, or null if there is none.
     * With any other value, it is the declared type, or AnyType when no global declaration exists.
     */
    public SchemaType getElementParticleType(int elementName) {
        EnterpriseConfiguration config = getConfiguration();
        if (wildcard.matches(elementName, true, config, null)) {
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (wildcard.getProcessContents().equals("strict")) {
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(elementName);
                if (decl == null) {
                    return null;
                }
                try {
                    return decl.getType();
                } catch (MissingComponentException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            } else {
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(elementName);
                if (decl == null) {
                    return AnyType.getInstance();
                }
                try {
                    return decl.getType();
                } catch (MissingComponentException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }
        return null;
    }

    public int getElementParticleCardinality(int elementName) {
        EnterpriseConfiguration config = getConfiguration();
        // Any matching name gets the particle's own bounds. For example, minOccurs 0 with
        // unbounded maxOccurs applies to every matching name alike.
        if (wildcard.matches(elementName, true, config, null)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            return 8192; // Code for empty sequence
        }
    }

    public boolean containsElementWildcard() {
        return true;
    }

    /**
     * No element names are added. With ignoreWildcards true the set is left unchanged, so callers
     * can tell whether open content was counted.
     */
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        if (!ignoreWildcards) {
            // -1 stands for the wildcard itself
            result.add(-1);
        }
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }

    @Override
    public void serializeParticle(SchemaModelSerializer serializer)
            throws XPathException {
        String id = serializer.getId(wildcard, false);
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // Uses the same rule as ElementParticle: a negative maxOccurs is written as "unbounded",
        // otherwise as the number.
        serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs()));
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }

    /**
     * Exposes the wildcard's own function item, because the wildcard is this particle's term.
     */
    public FunctionItem getTermComponentAsFunction() {
        return wildcard.getComponentAsFunction();
    }
}
