/*
 * Builds a UserComplexType from a schema-document element in three phases that must run in order.
 * prepareAttributes creates the type and reads its name, mixed, abstract, block, final and
 * defaultAttributesApply settings. validate checks the child sequence against the state tables and
 * fixes the content variety from the children. postValidate settles the base type, renaming the
 * old definition when the parent is an XSDRedefine, and then assembleParticles gathers attribute
 * uses, particles, assertions and open content from the children. The fields set by
 * prepareAttributes, above all complexType, are read by all three later steps.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.Wildcard;

import java.util.Optional;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for xs:complexType elements in a schema document.
 */
public class XSDComplexType extends SchemaElement {

    /**
     * Stays empty when the mixed attribute is absent, so validate can tell "not given" apart from
     * an explicit false when comparing it with the 587 child's own mixed setting.
     */
    Optional<Boolean> mixed = Optional.empty();
    /**
     * Defaults to true and is changed only by an explicit defaultAttributesApply value;
     * assembleParticles reads it to decide whether the schema's default attribute group is added.
     */
    boolean defaultAttributesApply = true;
    /**
     * Set in prepareAttributes from the parent's class; it switches off the duplicate-name check
     * and selects the renaming branch of postValidate.
     */
    private boolean isRedefinition;

    /**
     * Null until prepareAttributes runs; validate, postValidate and assembleParticles dereference
     * it without a check.
     */
    private UserComplexType complexType = null;

    /**
     * Constructor
     */
    public XSDComplexType() {
    }

    /**
     * Process the attributes of this element
     *
     * @throws net.sf.saxon.type.SchemaException on detecting a schema error
     */

    @Override
    protected void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        // The type object is created here, so this method must run before any other method that
        // touches complexType.
        complexType = new UserComplexType(schema.getConfiguration(), this);
        complexType.setSchemaDocumentURI(getParent().getSystemId());
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeMap atts = attributes();
        // A top-level definition may carry seven attributes and must have a name; a local one may
        // carry only defaultAttributesApply, id and mixed.
        if (isTopLevel()) {
            //Check for invalid attributes
            String[] allowed = {"abstract", "block", "defaultAttributesApply", "final", "id", "mixed", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            //Check for invalid attributes
            String[] allowed = {"defaultAttributesApply", "id", "mixed"};
            allowAttributes(atts, allowed);
        }

        // The debug attribute in the Saxon namespace is trimmed, and only "true" or "1" turns
        // debugging on; any other value is ignored without an error.
        String debug = atts.getValue(NamespaceUri.SAXON, "debug");
        if (debug != null) {
            debug = Whitespace.trim(debug);
            if ("true".equals(debug) || "1".equals(debug)) {
                complexType.setSaxonDebug(true);
            }
        }

        //Process the 'id' attribute
        processId();

        // The trimmed name is null when the attribute is absent, which sends control to the
        // anonymous-type branch below.
        String attValue = Whitespace.trim(atts.getValue(NamespaceUri.NULL, "name"));
        if (attValue != null) {
            //Process the 'name' attribute
            StructuredQName typeName;
            try {
                // On a bad name the type gets the invalid-name QName and a placeholder local name
                // built from hashCode, and the error is reported without throwing, so the
                // remaining attributes are still checked.
                typeName = getComponentName(attValue, 1);
            } catch (SchemaException err) {
                typeName = StandardNames.SQ_XS_INVALID_NAME;
                attValue = "invalid-complex-type-definition-" + hashCode();
                error(err.getMessage());
            }
            int fp = getNamePool().allocateFingerprint(typeName.getNamespaceUri(), typeName.getLocalPart());
            complexType.setTypeName(typeName, fp);
            // A duplicate is reported only outside a redefine, only when the schema already holds
            // a type with this name, and only when the fingerprint is above 1023; for example,
            // fingerprint 900 with an existing type passes silently. Inside a redefine the same
            // name is expected.
            if (!isRedefinition && schema.getSchemaType(complexType.getTypeName()) != null && fp > 1023) {
                duplicate("type", attValue);
            }
        } else {
            // Unnamed types receive a generated name and fingerprint and are registered through
            // addAnonymousType instead of by name.
            NodeName nc = allocateAnonymousTypeCode();
            complexType.setTypeName(nc.getStructuredQName(), nc.getFingerprint());
            schema.addAnonymousType(complexType);
        }

        String mixedAtt = Whitespace.trim(atts.getValue(NamespaceUri.NULL, "mixed"));
        if (mixedAtt != null) {
            // parseBooleanAttribute decides validity; its result is wrapped so that a false value
            // is still "present".
            mixed = Optional.of(parseBooleanAttribute("mixed", mixedAtt));
        }


        // Unlike mixed, this value is passed to parseBooleanAttribute untrimmed.
        attValue = atts.getValue(NamespaceUri.NULL, "abstract");
        if (attValue != null) {
            boolean isAbstract = parseBooleanAttribute("abstract", attValue);
            complexType.setAbstract(isAbstract);
        }

        String blockVal = atts.getValue(NamespaceUri.NULL, "block");
        // When the attribute is absent, the xs:schema element's blockDefault applies; otherwise
        // the value is parsed with 3 as the second argument.
        if (blockVal == null) {
            complexType.setBlock(getXSDSchema().getBlockDefault());
        } else {
            int f = parseFinalOrBlock("block", blockVal, 3);
            complexType.setBlock(f);
        }

        String finalVal = atts.getValue(NamespaceUri.NULL, "final");
        // Same scheme as block: falls back to the schema's finalDefault, otherwise the value is
        // parsed with argument 3.
        if (finalVal == null) {
            complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            int f = parseFinalOrBlock("final", finalVal, 3);
            complexType.setFinalProhibitions(f);
        }

        String applyAtt = Whitespace.trim(atts.getValue(NamespaceUri.NULL, "defaultAttributesApply"));
        if (applyAtt != null) {
            // Only true, 1, false or 0 are accepted after trimming; any other value is reported
            // and the flag keeps its default of true.
            if (applyAtt.equals("true") || applyAtt.equals("1")) {
                defaultAttributesApply = true;
            } else if (applyAtt.equals("false") || applyAtt.equals("0")) {
                defaultAttributesApply = false;
            } else {
                invalidAttributeValue("defaultAttributesApply", applyAtt, "Must be true or false");
            }
        }

    }

    /**
     * Get the UserComplexType object that corresponds to this XSDComplexType element
     *
     * @return the corresponding UserComplexType or null if prepareAttributes() has not yet been called.
     */

    public UserComplexType getComplexType() {
        return complexType;
    }

    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The children's order is checked against the transition tables below before the loop
        // inspects them one by one.
        checkContentModel(stateTerms, stateTargets, false);

        boolean foundSimpleContent = false;
        boolean foundComplexContent = false;

        // True only when mixed was given explicitly as true; absent counts as false.
        boolean thisMixed = mixed.isPresent() && mixed.get();

        // This is a provisional variety; a 620 or 587 child found in the loop replaces it.
        complexType.setVariety(thisMixed ? ComplexVariety.MIXED : ComplexVariety.ELEMENT_ONLY);

        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // A child with fingerprint 620 forces SIMPLE variety; mixed='true' alongside it is an
            // error only when the language version is 11.
            if (fp == 620) {
                foundSimpleContent = true;
                complexType.setVariety(ComplexVariety.SIMPLE);
                if (thisMixed && compiler.getLanguageVersion() == 11) {
                    error("The <complexType> must not specify mixed='true' when <simpleContent> is present");
                }
            } else if (fp == 587) {
                foundComplexContent = true;
                // The 587 child is read as an XSDComplexContent, and its mixed setting is kept as
                // an Optional so that absence is preserved.
                Optional<Boolean> ccMixed = ((XSDComplexContent) child).getMixedAttribute();
                if (compiler.getLanguageVersion() == 11 && mixed.isPresent() && ccMixed.isPresent() && !mixed.equals(ccMixed)) {
                    error("If mixed is specified on both <complexType> and <complexContent>, they must agree");
                }
                // && binds tighter than ||, so this reads thisMixed || (ccMixed present and true);
                // either side being true makes the type MIXED.
                boolean eitherMixed = thisMixed || ccMixed.isPresent() && ccMixed.get();
                complexType.setVariety(eitherMixed ? ComplexVariety.MIXED : ComplexVariety.ELEMENT_ONLY);
            } else if (fp == StandardNames.XS_ASSERT) {
                if (compiler.getLanguageVersion() == 10) {
                    error("Assertions require XSD 1.1 to be enabled");
                }
            } else if (fp == StandardNames.XS_OPEN_CONTENT) {
                if (compiler.getLanguageVersion() == 10) {
                    error("Open content requires XSD 1.1 to be enabled");
                }
            }
        }
        // Under a redefine, the element must have a 620 or 587 child, because postValidate
        // re-bases the type on the renamed old definition.
        if (isRedefinition && !foundSimpleContent && !foundComplexContent) {
            error("A redefined complex type must be derived by extension or restriction");
        }
    }

    /**
     * Each terms row pairs entry by entry with the targets row of the same index. For example, in
     * state 0, term 620 goes to target 2, and row 2 is empty, so nothing may follow that child;
     * term 578 goes to 6, and row 6 is row 0 without 578, so 578 can appear only at the start.
     */
    private static final int[] state0terms = {586, 619, 582, 612, 578, 585, 580, 620, 576, 584, 596, 587};

    private static final int[] state0targets = {3, 3, 7, 5, 6, 1, 4, 2, 3, 1, 3, 2};
    private static final int[] state1terms = {584, 585, 580, 582};

    private static final int[] state1targets = {1, 1, 4, 7};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};

    private static final int[] state3terms = {584, 585, 580, 582};

    private static final int[] state3targets = {1, 1, 4, 7};
    private static final int[] state4terms = {582};

    private static final int[] state4targets = {7};
    private static final int[] state5terms = {584, 596, 586, 585, 576, 580, 619, 582};

    private static final int[] state5targets = {1, 3, 3, 1, 3, 4, 3, 7};
    private static final int[] state6terms = {586, 619, 582, 612, 585, 580, 620, 576, 584, 596, 587};

    private static final int[] state6targets = {3, 3, 7, 5, 1, 4, 2, 3, 1, 3, 2};
    private static final int[] state7terms = {582};

    private static final int[] state7targets = {7};
    /**
     * The row index is the state number, so the two arrays must keep the same row order, and each
     * pair of rows must have equal length.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms, state7terms,};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets, state7targets,};

    /**
     * Determine whether a state is a final state (one that the content model allows
     * to be the last).
     *
     *
     * @param state the state number.
     * @return always true: every state is an accepting state.
     */
    @Override
    protected boolean isFinalState(int state) {
        // Every state accepts, so the final-state test never rejects a child sequence, including
        // an empty one.
        return true;
    }

    /**
     * Method called on the pre-prepared schema on completion of the compilation
     * phase, if there were no validation errors
     *
     * @param compiler the schema compiler compiling this schema
     * @throws SchemaException if any static error is reported
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // For redefined types, set their base type and parent, so they can be processed
        // in the same way as a regular type
        if (isRedefinition) {
            // In an <xs:redefine>, type definitions with the same
            // name as in the redefined document are looked for. If
            // found, they must be derived by extension or restriction.
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            // The redefined schema is where both the renamed old type and the new type are
            // registered further down.
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();

            // A redefining type must name itself as its base, so its base fingerprint must equal
            // its own before the base is rewired below.
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }
            if (externalSchema == null) {
                // This return, and the one after a missing old type, leave postValidate early, so
                // assembleParticles is not called on these paths.
                return;
            }

            UserDefinedType oldType = (UserDefinedType) externalSchema.getSchemaType(complexType.getTypeName());
            if (oldType == null) {
                error("Cannot redefine complex type " + Err.wrap(complexType.getName()) +
                        " because it is not present in the redefined schema");
                return;
            }
            // A simple type of the same name is reported but processing continues with it as
            // oldType.
            if (oldType instanceof SimpleType) {
                error("Cannot redefine a simple type " + Err.wrap(complexType.getName()) + "as a complex type");
            }
            // A definition found in a different document produces only warning SXSD1016, not an
            // error.
            if (!((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(oldType.getSchemaDocumentURI())) {
                compiler.warning("The redefined complex type was found, but not in the schema document referenced " +
                                "by the schemaLocation attribute of the containing <xs:redefine> element. This is not " +
                                "allowed by the XSD specification. However, Saxon does not currently enforce this rule.",
                        "SXSD1016", this);
            }

            // Now, we want to move the old definition aside, to avoid a clash with the
            // new redefined definition

            complexType.setRedefinitionLevel(oldType.getRedefinitionLevel() + 1);

            // The old definition is renamed in the target namespace, keeping the new name's
            // prefix. For example, local name "item" with a hashCode of 4711 becomes "item_4711"
            // under a freshly allocated fingerprint, which frees the original name for the new
            // type.
            NamespaceUri uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(complexType.getFingerprint());
            String newLocalName = localName + '_' + complexType.hashCode();
            String prefix = complexType.getTypeName().getPrefix();
            int newFingerprint = pool.allocateFingerprint(uri, newLocalName);
            oldType.setTypeName(new StructuredQName(prefix, uri, newLocalName), newFingerprint);

            // The new type's base now points at the renamed old definition, replacing the
            // self-reference checked above.
            TypeReference baseType = new TypeReference(newFingerprint, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);

            // Both versions are registered, the old one under its new name, so references to the
            // original name resolve to the new type.
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(complexType);

            // If simple content was redefined, then the simple type must inherit from the old simple type.
            // Change the base type reference of the simple type to point to the saved old simple type,
            // even if it has a different name.
            if (complexType.isSimpleContent()) {
                // With simple content, the simple content type's base is also pointed at the
                // renamed old type, but only when it is a SimpleTypeDefinition; other SimpleType
                // objects are left unchanged.
                TypeReference simpleTypeRef = complexType.getSimpleContentTypeReference();
                SimpleType simpleType = (SimpleType) simpleTypeRef.getTarget();
                if (simpleType instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition) simpleType).setBaseTypeReference(baseType);
                    // the simpleType object needs to remain in the redefined schema, now with a base type of the
                    // renamed simple type
                    redefinedSchema.addType(simpleType);
                }
            }

        } else {
            // Without an explicit base, xs:anyType becomes the base, with its target set directly
            // to the AnyType instance rather than resolved by name.
            if (complexType.getBaseTypeReference() == null) {
                // use xs:anyType as the base type if none is explicitly specified
                TypeReference t = new TypeReference(StandardNames.XS_ANY_TYPE, complexType.getConfiguration(), this);
                t.setTarget(AnyType.getInstance());
                complexType.setBaseTypeReference(t);
            }

            // The self-base check skips xs:anyType, so the anyType definition itself is not flagged.
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint() &&
                    complexType.getFingerprint() != StandardNames.XS_ANY_TYPE) {
                error("A complex type must not be based on itself");
            }
        }

        // Reached on both branches unless the redefine branch returned early.
        assembleParticles();
    }

    /**
     * Assemble the content and attribute uses of the complex type
     *
     * @throws SchemaException if an invalid content model is found
     */

    private void assembleParticles() throws SchemaException {
        // Both stay null unless a child supplies open content; the mode string is later compared
        // with "none".
        Wildcard openContentWildcard = null;
        String openContentMode = null;

        XSDSchema schemaDefiningDefaults;
        // Under an override, the defaults come from the overridden document's xs:schema element,
        // not from the one containing this element.
        if (getParent() instanceof XSDOverride) {
            SchemaDocument original = ((XSDOverride) getParent()).getOriginalSchemaDocument();
            schemaDefiningDefaults = original.getXSDSchema();
        } else {
            schemaDefiningDefaults = getXSDSchema();
        }
        AttributeGroupReference defaultAttributes = schemaDefiningDefaults.getDefaultAttributeGroupReference();
        // The default attribute group is added before any group reference from the children, and
        // only while defaultAttributesApply is true.
        if (defaultAttributes != null && defaultAttributesApply) {
            complexType.addAttributeGroupReference(defaultAttributes);
        }

        // Children are read in document order: each compositor, element or group child is passed
        // to setParticle, and attribute-related children are added to the type.
        for (NodeInfo child : children()) {
            switch (child.getFingerprint()) {

                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = (((XSDAnyAttribute) child).getWildcard());
                    complexType.setAnyAttribute(wildcard);
                    break;

                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;

                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;

                case StandardNames.XS_ALL:
                case StandardNames.XS_SEQUENCE:
                case StandardNames.XS_CHOICE:
                    complexType.setParticle(((XSDCompositor) child).getModelGroupParticle());
                    break;

                // A child with fingerprint 591 is read as an XSDElement and its element particle
                // becomes the content particle.
                case 591:
                    ElementParticle element = ((XSDElement) child).getElementParticle();
                    complexType.setParticle(element);
                    break;

                case StandardNames.XS_GROUP:
                    ModelGroupParticle modelGroup = ((XSDGroup) child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;

                case StandardNames.XS_ASSERT:
                    complexType.addAssertion(((XSDAssert) child).getAssertion());
                    break;

                case StandardNames.XS_OPEN_CONTENT:
                    ElementWildcard ew = ((XSDOpenContent) child).getElementWildcard();
                    // An open-content child without an element wildcard leaves the wildcard null
                    // but still records its mode.
                    openContentWildcard = ew == null ? null : ew.getWildcard();
                    openContentMode = ((XSDOpenContent) child).getMode();
                    break;

                // The 587 child contributes the open content already stored on the type, then
                // falls through to default. A later open-content child in document order
                // overwrites these values.
                case 587:
                    openContentWildcard = complexType.getOpenContentWildcard();
                    openContentMode = complexType.getOpenContentModeString();

                default:
                    break;
            }
        }

        // An explicit wildcard is installed with true as its last argument; otherwise the schema
        // default is used unless the mode is "none". For example, an open-content child with mode
        // "none" and no wildcard blocks the default.
        if (openContentWildcard != null) {
            complexType.setOpenContentWildcard(
                    openContentWildcard,
                    openContentMode,
                    true);
        } else if (schemaDefiningDefaults.getDefaultOpenContentWildcard() != null &&
                !"none".equals(openContentMode)) {
            complexType.setOpenContentWildcard(
                    schemaDefiningDefaults.getDefaultOpenContentWildcard(),
                    schemaDefiningDefaults.getDefaultOpenContentMode(),
                    schemaDefiningDefaults.defaultOpenContentAppliesToEmpty());
        }
    }
}
