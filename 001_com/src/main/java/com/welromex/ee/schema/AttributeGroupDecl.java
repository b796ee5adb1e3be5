package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntArrayMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * Represents a named attribute group.
 */
public final class AttributeGroupDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    private final List<AttributeUse> attributes;
    private final List<AttributeGroupReference> references;
    private AttributeWildcard anyAttribute = null;
    private StructuredQName attributeGroupName;
    private IntHashMap<AttributeUse> declaredAttributes = null;
    private IntToIntMap counterMap;
    private AttributeGroupDecl redefinedAttributeGroup;

    /**
     * Creates a new attributeGroupDecl.
     * 
     * @param config Saxon configuration
     */
    public AttributeGroupDecl(EnterpriseConfiguration config) {
        setConfiguration(config);
        attributes = new ArrayList<AttributeUse>(10);
        references = new ArrayList<AttributeGroupReference>(10);
    }


    /**
     * Returns a StructuredQName representing the name of this attribute group.
     * @return StructuredQName identifying the attribute group
     */

    public StructuredQName getAttributeGroupName() {
        return attributeGroupName;
    }


    public String getName() { return attributeGroupName.getLocalPart();}
    public NamespaceUri getTargetNamespace() {return attributeGroupName.getNamespaceUri();}

    /**
     * Registers a local attribute reference.
     * @param use Local attribute reference.
     */

    public void addAttributeUse(/*@Nullable*/ AttributeUse use) {
        if (use == null) {
            return;
        }
        attributes.add(use);
    }


    /**
     * Adds a reference to a named attribute group. Used
     * for instance for interpreting attributeGroup refs in complexType definitions.
     * 
     * @param attrGroup Reference to a named attribute group
     */

    public void addAttributeGroupReference(/*@Nullable*/ AttributeGroupReference attrGroup) {
        if (attrGroup == null) {
            return;
        }
        references.add(attrGroup);
    }


    /**
     * Sets the attribute group definition that this one redefines, if this
     * options applies.
     * 
     * @param other The redefined attribute group
     */

    public void setRedefinedAttributeGroupDecl(/*@Nullable*/ AttributeGroupDecl other) {
        redefinedAttributeGroup = other;
    }


    /**
     * Retrieves a list of all local attribute references.
     * @return List containing the attribute uses for this attribute group.
     */

    public List<AttributeUse> getLocalAttributes() {
        return attributes;
    }


    /**
     * Returns a list of all attribute group references local to this group.
     * 
     * @return List containing attribute group references for this group.
     */

    public List<AttributeGroupReference> getLocalAttributeGroupReferences() {
        return references;
    }

    /**
     * Look for cycles of group definitions by recursive descent to child components.
     * 
     * @param references References to follow when looking for cycles.
     * @param compiler Schema compiler
     * @throws SchemaException if a cycle is detected
     */

    @Override
    public void lookForCycles(Stack<SchemaComponent> references, /*@NotNull*/ SchemaCompiler compiler) throws SchemaException {
        // Cycle detection is skipped entirely when the compiler's language version is 11; circular
        // attribute group definitions are reported only for version 10.
        if (compiler.getLanguageVersion() == 11) {
            return;
        }
                
        // The stack holds the chain of components currently being descended; meeting this group
        // again on it means the definition refers back to itself.
        if (references.contains(this)) {
            throw new SchemaException("The definition of attribute group " +
                                    Err.wrap(getAttributeGroupName().getDisplayName()) 
                                    + " is circular", this);
        }
        // Push before descending and pop afterwards, so the stack always reflects only the current
        // path and sibling references can share a target without being mistaken for a cycle.
        references.push(this);
        for (AttributeGroupReference group :  getLocalAttributeGroupReferences()) {
            group.lookForCycles(references, compiler);
        }
        references.pop();
    }
    
    /**
     * Retrieves the local wildcard attribute for this group.
     * 
     * @return an AttributeWildcard instance for this element's own attributes only. 
     */

    public /*@Nullable*/ AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }


    /**
     * Retrieves an attribute wildcard which allows for all individual definitions
     * in this attribute group.
     * 
     * @return wildcard with the intersection of all the wildcards, recursively applied
     * @param compiler Schema compiler
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) {
        return getAttributeWildcard(compiler, new Stack<AttributeGroupDecl>());
    }


    /**
     * Recursive form of the wildcard computation. The stack records groups already on the current
     * path, so a circular reference contributes nothing instead of recursing forever.
     */
    AttributeWildcard getAttributeWildcard(SchemaCompiler compiler, Stack<AttributeGroupDecl> stack) {
        AttributeWildcard awc = getLocalAttributeWildcard();
        Wildcard wat = awc == null ? null : awc.getWildcard();
        // The local wildcard is read before the loop check, but a group already on the stack
        // returns null, so its wildcard is not folded in a second time.
        if (stack.contains(this)) {
            return null;  // avoid looping
        }
        stack.push(this);
        for (AttributeGroupReference ref : getLocalAttributeGroupReferences()) {
            AttributeWildcard gawc = ref.getAttributeWildcard(compiler, stack);
            Wildcard gat = gawc == null ? null : gawc.getWildcard();
            if (gat != null) {
                // The first wildcard found is taken as it is; each later one narrows the result by
                // intersection. If neither this group nor any referenced group has a wildcard, the
                // result is null.
                if (wat == null) {
                    wat = gat;
                } else {
                    wat = Wildcard.makeIntersection(wat, gat, getConfiguration().getNamePool());
                }
            }
        }
        stack.pop();
        // A new AttributeWildcard is built around the combined wildcard, so the local wildcard
        // object held by this group is never returned or changed.
        return wat == null ? null : new AttributeWildcard(wat);
    }

    /**
     * Retrieves a list of all attribute references for this group.
     * The list recursively includes all attributeGroup references.
     * 
     * @return List of all attribute references for this group.
     */

    public List<AttributeUse> getAttributeUses() throws MissingComponentException {
        List<AttributeUse> list = new ArrayList<AttributeUse>(20);
        gatherAttributeUses(list);
        return list;
    }


    /**
     * Assembles all attribute uses into a list.
     * 
     * @param list The list to which attribute uses are to be added
     * @throws MissingComponentException if there is a missing component
     */

    private void gatherAttributeUses(List<AttributeUse> list) throws MissingComponentException {
        gatherAttributeUses(list, new Stack<AttributeGroupDecl>());
    }


    /**
     * Inner method to assemble all attribute uses into a list.
     * 
     * @param list to add attribute uses
     * @param stack stack to avoid loops
     * @throws MissingComponentException if there is a missing component
     */

    private void gatherAttributeUses(List<AttributeUse> list, Stack<AttributeGroupDecl> stack)
            throws MissingComponentException {
        // Local uses are added before the uses from referenced groups, so they come first in the
        // list. Duplicates are kept here; validate reports them.
        list.addAll(attributes);
        for (AttributeGroupReference reference : references) {
            // getTarget throws MissingComponentException if the reference has not yet been
            // resolved, so this must run after resolution.
            AttributeGroupDecl decl = (AttributeGroupDecl)reference.getTarget();
            // This group is pushed around each referenced group's visit. A referenced group
            // already on the current path is skipped, which stops infinite recursion through
            // circular references.
            stack.push(this);
            if (!stack.contains(decl)) {
                decl.gatherAttributeUses(list, stack);
            }
            stack.pop();
        }
    }


    /**
     * Returns a mapping that will be used in <code>ValidatedElement</code> objects
     * to monitor which required attributes have been seen. The domain of the mapping
     * consists of integers representing the fingerprints of the attributes. The range
     * of the mapping consists of integer counters.
     * 
     * @return local mapping for use in validation
     */

    /*@Nullable*/
    public IntToIntMap getCounterMap() {
        return counterMap;
    }


    /**
     * Returns the display name of this attribute group.
     * @return The display name of this attribute group.
     */

    public String getDisplayName() {
        return attributeGroupName.getDisplayName();
    }


    /**
     * Registers the local attribute wildcard for this element.
     * 
     * @param wildcard AttributeWildcard for this element
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }


    /**
     * Performs fixup for this attributeGroup and recursively all referenced components
     * @param compiler schema compiler
     * @throws SchemaException if validation fails.
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Only an UNVALIDATED group does the work. A group in any other status, including
        // VALIDATING during a recursive visit, falls through to the VALIDATED assignment and
        // returns true.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            // Setting VALIDATING before descending means a recursive fixup that reaches this group
            // again returns at once instead of looping.
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            for (AttributeUse use : attributes) { 
                AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(use, compiler, false);
                if (decl == null) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    // Continue rather than return, so every unresolved reference is checked and
                    // reported in one pass.
                    continue;
                }
                boolean b = decl.fixup(compiler);
                if (!b) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                }
            }
            for (AttributeGroupReference ref : references) {
                AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(ref, compiler, false);
                if (decl == null) {
                    ref.setFixupStatus(SchemaValidationStatus.INVALID);
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    continue;
                }
                boolean b = decl.fixup(compiler);
                if (!b) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                }
            }
            
            // Cycles are checked only when all references resolved, because the cycle check looks
            // targets up by name.
            if (getFixupStatus() == SchemaValidationStatus.INVALID) {
                return false;
            }
            lookForCycles(new Stack<SchemaComponent>(), compiler);
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Performs validation of this attributeGroup. Also builds the attribute
     * counter map used when validating instance documents.
     * 
     * @param compiler for the compilation episode
     * @return true if validation succeeded.
     * @throws SchemaException if validation fails.
     */

    @Override
    public boolean validate(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            result = fixup(compiler);
        }
        // A fixup failure makes validation fail at once, before any attribute checks.
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            // Reaching this group while its own validation is still running means the validation
            // path has come back to it through references, so it is reported as circular.
            case VALIDATING:
                compiler.error("The definition of attribute group " +
                                    Err.wrap(getAttributeGroupName().getDisplayName()) 
                                    + " is circular", this);
                return false;
            
            default:
                setValidationStatus(SchemaValidationStatus.VALIDATING);
                for (AttributeUse att : attributes) {
                    // The non-short-circuit &= lets every attribute use and reference be
                    // validated, so all errors are reported and not just the first.
                    result &= att.validate(compiler);
                }
                for (AttributeGroupReference ref : references) {
                    result &= ref.validate(compiler);
                }
                if (!result) {
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
                // The combined wildcard, including wildcards from referenced groups, is checked
                // and not only the local one.
                AttributeWildcard wild = getAttributeWildcard(compiler);
                if (wild != null) {
                    result = wild.validate(compiler);
                }
                if (result) {
                    String foundID = null;
                    List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
                    gatherAttributeUses(attributeList);
                    Set<StructuredQName> fingerprintSet = new HashSet<StructuredQName>(attributeList.size() * 2);
                    TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
                    for (AttributeUse att : attributeList) {
                        result &= att.validate(compiler);
                        if (result) {
                            AttributeDecl decl = (AttributeDecl)att.getTarget();
                            SimpleType stype = decl.getSimpleType();
                            // An attribute counts as an ID when its type is atomic and a subtype
                            // of xs:ID, excluding the type with fingerprint 573 as the code
                            // stands.
                            if (stype.isAtomicType() && stype.getFingerprint()!=573 && th.isSubType((AtomicType)stype, BuiltInAtomicType.ID)) {
                                // only one ID attribute is allowed in Schema 1.0
                                if (foundID != null && compiler.getLanguageVersion() == 10) {
                                    compiler.error("Attribute group contains more than one ID attribute ("
                                                   + foundID + ", " + att.getDisplayName() + ')', this);
                                    result = false;
                                }
                                // foundID is updated even after an error, so a later duplicate is
                                // reported against the most recent ID attribute.
                                foundID = att.getDisplayName();
                            }
                            // Duplicates are detected by the target attribute name across the full
                            // list, so the same attribute reached through two referenced groups is
                            // also reported.
                            StructuredQName key = att.getTargetComponentName();
                            if (fingerprintSet.contains(key)) {
                                compiler.error("Attribute " + Err.wrap(key.getDisplayName(), Err.ATTRIBUTE) 
                                        + " appears more than once in attribute group", this);
                                result = false;
                            }
                            fingerprintSet.add(key);
                        }
                    }
                    // The counter map is rebuilt only when the earlier checks passed. It is left
                    // as it was otherwise.
                    buildCounterMap();
                }
                if (redefinedAttributeGroup != null) {
                    result &= isValidRestriction(redefinedAttributeGroup, compiler);
                }
                // Fills the cached declaredAttributes map as a side effect. The result is not used
                // here.
                getDeclaredAttributes(); // side effect the map
                setValidationStatus(SchemaValidationStatus.VALIDATED);
                return result;
        }
    }


    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        buildCounterMap();
    }

    /**
     * Builds the attribute counter map. This is an
     * <code>IntToIntMap</code> object where the domain of the mapping
     * consists of fingerprints of attributeDecls, and where the range consists of
     * integer counters that will count use of these attributes during validation.
     * 
     * @throws MissingComponentException if an attribute is missing.
     */

    public void buildCounterMap() throws MissingComponentException {

        List<AttributeUse> attributeList = new ArrayList<AttributeUse>();
        gatherAttributeUses(attributeList);

        int size = attributeList.size();
        // Fewer than 8 attributes use an array map and larger groups use a hash map. Capacity is
        // size + 2; for example, 5 attributes give an IntToIntArrayMap of capacity 7.
        if (size < 8) {
            counterMap = new IntToIntArrayMap(size + 2);
        } else {
            counterMap = new IntToIntHashMap(size + 2);
        }
        int counterIndex = 0;

        // Counters are numbered from 0 in gathering order. A fingerprint that occurs twice is
        // overwritten by its later index, for example [a, b, a] gives a→2 and b→1.
        for (AttributeUse att : attributeList) {
            int key = att.getAttributeDeclaration().getFingerprint();
            counterMap.put(key, counterIndex++);
        }
    }


    /**
     * This method checks that this attribute group specifies a valid restriction on a
     * specified base group.
     * @param base the base group to be restricted.
     * @param compiler The Schema compiler.
     * @return true if the restriction holds, false if otherwise
     * @throws SchemaException if not.
     */

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        
        // Prohibited uses in this group are skipped, because they add nothing the base must allow.
        for (AttributeUse att : getAttributeUses()) {
            if (att.isProhibited()) {
                continue;
            }
            StructuredQName targetName = att.getTargetComponentName();
            AttributeUse baseAtt = base.getAttributeUse(targetName);
            // An attribute missing or prohibited in the base is acceptable only when the base's
            // combined wildcard matches its name.
            if (baseAtt == null || baseAtt.isProhibited()) {
                AttributeWildcard baseWildCard = base.getAttributeWildcard(compiler);
                if (baseWildCard == null) {
                    // Invalid restriction because the base has no
                    // wildcard that could admit the attribute
                    compiler.error("Invalid restriction: attribute "
                            + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                            + " is " + (baseAtt == null ? "not defined" : "prohibited")
                            + " in the base type", this);
                    result = false;
                    continue;
                }
                if (!baseWildCard.getWildcard().matches(att.getTargetComponentName(), false, getConfiguration(), null)) {
                    compiler.error("Invalid restriction: attribute "
                            + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                            + " is " + (baseAtt == null ? "not defined" : "prohibited")
                            + " in the base type", this);
                    result = false;
                    continue;
                }
                continue;
            }
            // The base's required flag must be kept; an optional base attribute may become
            // required.
            if (baseAtt.isRequired() && !att.isRequired()) {
                // invalid restriction because something that is
                // required becomes optional
                compiler.error("Invalid restriction: attribute "
                        + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                        + " is optional but the base attribute is required", this);
                result = false;
            }

            // The inheritable flag must match exactly in both directions.
            if (baseAtt.isInheritable() != att.isInheritable()) {
                if (att.isInheritable()) {
                    compiler.error("Invalid restriction: attribute "
                            + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                            + " is inheritable, but the corresponding attribute in the base type is not", this);
                } else {
                    compiler.error("Invalid restriction: attribute "
                            + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                            + " is not inheritable, but the corresponding attribute in the base type is", this);
                }
                result = false;
            }
            
            // Check whether the type of the attributeDecl is a valid derivation
            // of the type of the base attributeDecl.

            AttributeDecl decl = (AttributeDecl)att.getTarget();
            AttributeDecl baseDecl = (AttributeDecl)baseAtt.getTarget();

            SimpleType derivedType = decl.getSimpleType();
            SimpleType baseDerivedType = baseDecl.getSimpleType();
            String reason = UserSimpleType.isTypeDerivationOK(derivedType, baseDerivedType, 0);
            if (reason != null) {
                compiler.error("Invalid restriction: attribute "
                        + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                        + " is inconsistent with the base type. " + reason, this);
                result = false;
            }

            // Check fixed values. If there is no fixed value on the base
            // attribute use, use the one from the base attribute declaration

            AtomicSequence baseFixed = baseAtt.getFixedValue();
            if (baseFixed == null) {
                baseFixed = baseDecl.getFixedValue();
            }

            // When the base is fixed, the restriction must repeat the same fixed value and may not
            // have a default. A missing fixed value is an error just like a different one.
            if (baseFixed != null) {
                // check that we got no default value
                if (att.getUnderlyingDefaultValue() != null) {
                    compiler.error("Invalid restriction: attribute "
                            + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                            + " has a default value but the base attribute is fixed", this);
                    result = false;
                }

                // they must be equal
                AtomicSequence attFixed = att.getUnderlyingFixedValue();

                if (attFixed != null
                    && !SimpleTypeComparison.getInstance().equal(attFixed, baseFixed)) {
                        compiler.error("Invalid restriction: attribute "
                                + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                                + " has a fixed value different from that of the base attribute", this);
                        result = false;
                } else if (attFixed == null) {
                        compiler.error("Invalid restriction: attribute "
                                + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) 
                                + " must have the same fixed value as the base attribute", this);
                        result = false;
                }
            }
        }

        // Every required base attribute must appear in this group, whether required here or not.
        // A prohibited use here does not count as present; the required state is checked in the first loop.
        for (AttributeUse baseAtt : base.getAttributeUses()) {
            // a required attribute in the base must also be
            // present in the restricting group
            if (baseAtt.isRequired()) {
                AttributeUse thisAtt = getAttributeUse(baseAtt.getTargetComponentName());
                if (thisAtt == null || thisAtt.isProhibited()) {
                    compiler.error("Invalid restriction: base type has a required attribute "
                            + Err.wrap(baseAtt.getDisplayName(), Err.ATTRIBUTE), this);
                    result = false;
                }
            }
        }

        // The wildcard checks stop at the first failure and return false right away, unlike the
        // attribute checks above, which collect every error.
        AttributeWildcard wild = getAttributeWildcard(compiler);
        if (wild != null) {
            AttributeWildcard baseWild = base.getAttributeWildcard(compiler);
            if (baseWild == null) {
                // Invalid restriction because the base
                // has no wildcard
                compiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not",
                               this);
                return false;
            }

            if (!wild.getWildcard().isSubset(baseWild.getWildcard(), compiler.getNamePool())) {
                // The wildcard is not a subset of the base items type
                compiler.error("Invalid restriction: this type has an <anyAttribute> wildcard which allows attribute " +
                        "names that are not permitted by the <anyAttribute> on the base type", this);
                return false;
            }

            // A positive compareStrength result means the base's processContents is stronger than
            // this group's, which a restriction may not have.
            if (baseWild.getWildcard().compareStrength(wild.getWildcard()) > 0) {
                compiler.error("Invalid <anyAttribute> restriction: " +
                        "this type has a weaker processContents than the base type",
                        this);
                return false;
            }
        }
        return result;
    }


    /**
     * Indicates whether this attribute group represents the same declaration as another attribute group.
     * @param other another Attribute Group
     * @return true if both groups represent the "same" declaration, as determined by name and location.
     * 
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        // && binds tighter than ||: the groups are the same if they are identical, or if they have
        // equal names and the same location.
        return this == other || getAttributeGroupName().equals(other.getAttributeGroupName())
                && hasSameLocation(other);
    }


    /**
     * Sets the StructuredQName for this attributeGroup.
     * 
     * @param name - StructuredQName to be set as the name of this attributeGroup.
     */

    public void setAttributeGroupName(StructuredQName name) {
        this.attributeGroupName = name;
    }


    /**
     * Retrieves a mapping object from attribute fingerprints to attribute uses.
     * 
     * @return a mapping from attribute fingerprints to corresponding
     * attribute uses in this group.
     * @throws MissingComponentException if an attribute is missing.
     */

    public IntHashMap<AttributeUse> getDeclaredAttributes() throws MissingComponentException {
        // The map is built once and cached. Later changes to the attribute lists are not reflected
        // once it exists.
        if (declaredAttributes == null) {
            IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>(10);
            for (AttributeUse att : getAttributeUses()) {
                map.put(att.getAttributeDeclaration().getFingerprint(), att);
            }
            declaredAttributes = map;
        }
        return declaredAttributes;
    }


    /**
     * Retrieve an attribute use defined in this group, given its name.
     * @param attributeName The attribute name to search for.
     * @return Retrieved local name, or <code>null</code> if name is not
     * found in the local map.
     * @throws MissingComponentException if component was not found
     */

    public final AttributeUse getAttributeUse(/*@Nullable*/ StructuredQName attributeName) throws MissingComponentException {
        // A linear scan over the freshly gathered list, so each call regathers all uses
        // recursively. With duplicates, the first match in gathering order wins.
        for (AttributeUse att: getAttributeUses()) {
            if (att.getTargetComponentName().equals(attributeName)) {
                return att;
            }
        }
        return null;
    }
    
    /**
     * Serialize an attribute group declaration to the schema output file
     */

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // A null or empty namespace causes targetNamespace to be left out entirely.
        if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
        }
        serializeContents(serializer);
        serializer.endElement();
    }
    
    /**
     * Serialize the contents of an attribute group (Attribute Use and Wildcard components)
     * @param serializer
     * @throws XPathException
     */
    
    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        for (AttributeUse att : getAttributeUses()) {
            att.serialize(serializer);
        }
        // A null compiler is passed here. The wildcard computation uses it only to pass on to
        // referenced groups.
        if (getAttributeWildcard(null) != null) {
            getAttributeWildcard(null).serialize(serializer);
        }
    }
    

    /**
     * Get an item that repesents this compnent in the SCM object model
     * @return the component wrapped as a function
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        final AttributeGroupDecl thisDecl = this;
        // The function is looked up by a property-name string. Unknown keys give an empty sequence
        // instead of an error.
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            return switch (key) {
                case "class" -> StringValue.bmp("Attribute Group Definition");
                case "implementation" -> new ObjectValue<AttributeGroupDecl>(thisDecl);
                case "name" -> new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace" -> new AnyURIValue(getTargetNamespace().toUnicodeString());
                case "attribute uses" -> {
                    final List<Item> uses = new ArrayList<Item>();
                    for (AttributeUse use : getAttributeUses()) {
                        uses.add(use.getComponentAsFunction());
                    }
                    yield SequenceExtent.makeSequenceExtent(uses);
                }
                // Only the local wildcard is exposed here, not the combined one used during
                // validation.
                case "attribute wildcard" -> getLocalAttributeWildcard() != null ? getLocalAttributeWildcard().getComponentAsFunction() : EmptySequence.getInstance();
                default -> EmptySequence.getInstance();
            };
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }    
}
