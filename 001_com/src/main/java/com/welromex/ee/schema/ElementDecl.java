package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.SchemaElementTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Represents an element declaration in a Schema
 */
public class ElementDecl extends SchemaStructure implements
        UserSchemaComponent, SerializableSchemaComponent, ComponentWithValueConstraint, SchemaDeclaration, Term {


    private int block = 0;              // value of the block attribute, as a bit mask
    private ModelGroupDefinition containingModelGroup = null;
    private UserComplexType containingComplexType = null;
    private List<IdentityConstraintReference> constraintRefs = null;
    private int finalProhibitions = 0;  // values of 'final' attribute in the document establishing what derivations are prohibited
    private ValueConstraint valueConstraint;
    private final boolean global;
    private boolean isAbstractDecl = false;
    private StructuredQName elementName;
    private int fingerprint = -1;
    private NamespaceResolver namespaceResolver;
    private boolean nillable = false;
    private List<SimpleComponentReference> substitutionGroupOwners = null;
    private Collection<ElementDecl> substitutionGroupMembers = new ArrayList<ElementDecl>();
    private NamespaceUri targetNamespace;
    private TypeReference typeReference = null;
    private Collection<UserComplexType> complexTypesUsingThisElement = new ArrayList<UserComplexType>();
    private List<TypeAlternative> typeAlternatives = null;
    private String generatedId = null;

    public ElementDecl(EnterpriseConfiguration config, boolean global, SourceLocator locator) {
        setLocator(locator);
        this.global = global;
        setConfiguration(config);
        // The list is created up front so that code looping over identity constraints never sees
        // null.
        constraintRefs = new ArrayList<IdentityConstraintReference>(3);
    }

    @Override
    public void setGeneratedId(String id) {
        this.generatedId = id;
    }

    /**
     * Set the namespace resolver - used for resolving QNames in attribute values such as X="ab:cd" if needed
     *
     * @param resolver the NamespaceResolver
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Get the namespace resolver - used for resolving QNames in attribute values such as X="ab:cd" if needed
     *
     * @return the NamespaceResolver
     */
    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Method used in schema construction (and also in PreparedSchema for schema-level composition)
     * to add an identity constraint to an element declaration
     *
     * @param constraint the identity constraint to add (in reference form)
     */

    public void addIdentityConstraint(IdentityConstraintReference constraint) {
        if (constraint == null) {
            return;
        }
        constraintRefs.add(constraint);
    }

    /**
     * Method used in schema compilation (and also in PreparedSchema for schema-level composition)
     * to record the complex type, if any, in which this element declaration appears.
     *
     * @param type the containing UserComplexType
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Method used in schema compilation (and also in PreparedSchema for schema-level composition)
     * to record the model group definition, if any, in which this element declaration appears.
     *
     * @param type the containing ModelGroupDefinition
     */

    public void setContainingModelGroup(ModelGroupDefinition type) {
        containingModelGroup = type;
    }

    /**
     * Get the 'block' attribute of the element declaration, as a bit-mask.
     *
     * @return the value of the 'block' attribute, encoded as bits.
     */

    public int getBlock() {
        return block;
    }

    /**
     * Get the value constraint (fixed=".." or default="..." in element declaration)
     *
     * @return null if there is no value constraint; otherwise a ValueConstraint containing details
     */

    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Get the codes for the derivation methods that may not be used for any derivation
     * relative to this element declaration (substitution group affiliation), as a bit
     * significant integer
     *
     * @return the bit significant integer code for the derivation methods that may not
     *         be used for any derivation relative to this element declaration.
     */

    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * Determine whether a particular kind of derivation is allowed.
     *
     * @param derivation the kind of derivation being tested: one of
     *                   {@link net.sf.saxon.type.SchemaType#DERIVATION_EXTENSION},
     *                   {@link net.sf.saxon.type.SchemaType#DERIVATION_RESTRICTION}
     * @return true if this kind of derivation is allowed (i.e. is not in the
     *         final attribute).
     */

    public boolean allowsDerivation(int derivation) {
        // A derivation is allowed only if none of its bits appear in the final mask.
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Get the containing complex type, if this element declaration is a local element declaration
     * within a ComplexType
     *
     * @return the containing complex type
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the containing model group, if this element declaration is a local element declaration
     * within a model group definition
     *
     * @return the containing model group (or null if it is not in one)
     */

    public ModelGroupDefinition getContainingModelGroup() {
        return containingModelGroup;
    }

    /**
     * Get the fixed value (fixed=".." in element declaration)
     *
     * @return null if there is no fixed value; otherwise the typed value of the
     *         fixed=".." attribute.
     */

    @Override
    public AtomicSequence getFixedValue() {
        ValueConstraint vc = getFixedValueConstraint();
        return (vc == null ? null : vc.getValue());
    }

    /**
     * Get the fixed value label exactly as written in the xs:element declaration, before whitespace
     * normalization is carried out.
     *
     * @return the label (that is, the lexical content of the fixed=".." attribute, before whitespace
     * normalization)
     */

    @Override
    public UnicodeString getFixedValueLexicalForm() {
        ValueConstraint vc = getFixedValueConstraint();
        return (vc == null ? null : vc.getLexicalForm());
    }

    public List<IdentityConstraintReference> getIdentityConstraints() {
        return constraintRefs;
    }

    /**
     * Get the display name
     *
     * @return the name as a string, for example "foo"
     */
    public String getDisplayName() {
        return elementName.getDisplayName();
    }

    /**
     * Get the element name
     *
     * @return the local name of the element declared by this xs:element
     */

    public String getName() {
        return elementName.getLocalPart();
    }

    /**
     * Get the target namespace
     *
     * @return the target namespace of the parent schema
     */

    public NamespaceUri getTargetNamespace() {
        return targetNamespace;
    }


    /**
     * Get the type fingerprint, if it has one. If the element declaration has no
     * type reference, the value is -1.
     *
     * @return the fingerprint of the schema type annotating this element declaration
     */

    public int getTypeFingerprint() {
        if (typeReference != null) {
            return typeReference.getTargetFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the SchemaType that validates elements declared with this element declaration
     *
     * @return the SchemaType, or AnyType if no type has been specified
     */

    @Override
    public SchemaType getType() throws MissingComponentException {
        if (typeReference == null) {
            return AnyType.getInstance();
        }
        SchemaType schemaType = (SchemaType) typeReference.getTarget();
        // A missing or invalid target also degrades to xs:anyType rather than failing.
        if (schemaType == null || schemaType.getValidationStatus() == SchemaValidationStatus.INVALID) {
            return AnyType.getInstance();
        } else {
            if (schemaType instanceof SimpleTypeDefinition) {
                schemaType = ((SimpleTypeDefinition) schemaType).getWorkingType();
                // The reference is repointed at the working type, so later calls return the
                // compiled type directly.
                typeReference.setTarget(schemaType);
            }
            return schemaType;
        }
    }

    /**
     * Get the set of element declarations named in the substitutionGroup attribute of this
     * element declaration, that is, the heads of the substitution groups it belongs to
     *
     * @return the set of elements referenced by this element as heads of substitution groups
     * @throws net.sf.saxon.type.MissingComponentException
     *          if the substitution group owners have not yet been resolved
     */

    public Set<ElementDecl> getSubstitutionGroupOwners() throws MissingComponentException {
        if (substitutionGroupOwners != null) {
            Set<ElementDecl> heads = new HashSet<ElementDecl>(substitutionGroupOwners.size());
            for (ComponentReference headRef : substitutionGroupOwners) {
                // Each target is cast without a null check, so an unresolved head yields a null
                // element in the returned set.
                heads.add((ElementDecl) headRef.getTarget());
            }
            return heads;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Get the set of all element declarations that could replace this element declaration, by reason of being
     * included in its substitution group
     *
     * @return a collection of elements that could replace this one.
     */

    public Collection<ElementDecl> getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Add a new member of the substitution group for this element. If the added member
     * is not validly substitutable then a warning or error is reported and the requested
     * member is not added.
     *
     * @param member   the element declaration to be added as a member of the substitution group
     * @param compiler the compiler - used for error reporting
     */

    public synchronized void addSubstitutionGroupMember(ElementDecl member, SchemaCompiler compiler) throws SchemaException {
        // Avoid adding duplicates
        if (!substitutionGroupMembers.contains(member)) {

            EnterpriseConfiguration config = getConfiguration();
            // A declaration always belongs to its own substitution group (see setElementName), so
            // the self case skips the substitutability test, the sealed-namespace check and the
            // recompilation of complex types.
            if (member != this) {   // an element may be added to its own substitution group
                // The member is fixed up first so that its type and heads are resolved before
                // isValidlySubstitutable reads them.
                member.fixup(compiler);
                String reason = member.isValidlySubstitutable(this);
                if (reason != null) {
                    boolean isError = false;
                    // Only a blocked derivation, identified by the prefix of the reason string,
                    // becomes an error under XSD 1.1; every other reason, and every reason under
                    // 1.0, only produces a warning and leaves the member out.
                    if (compiler.getConfiguration().getXsdVersion() == 11 && reason.startsWith("required type derivation method")) {
                        // in XSD 1.1, a blocked type derivation is an error rather than a warning
                        isError = true;
                    }
                    String memberName = member.getDisplayName();
                    String msg = "Element " + Err.wrap(memberName, 1) +
                            " cannot participate in the substitution group of element " +
                            Err.wrap(getName(), 1) + ": " + reason;
                    // This lookup only enriches the message: it names one head of this element
                    // that the member could substitute for instead. Stopping at the first match
                    // keeps the message to a single suggestion.
                    try {
                        // See whether the member could substitute for one of the heads of this element's own substitution groups
                        Set<ElementDecl> grandFathers = this.getSubstitutionGroupOwners();
                        for (ElementDecl grandFather : grandFathers) {
                            String reason2 = member.isValidlySubstitutable(grandFather);
                            if (reason2 == null) {
                                // Test for substitutable with one of element's grandfathers and append to message
                                msg += ". However, element " + Err.wrap(memberName, 1) +
                                        " can substitute for element " + Err.wrap(grandFather.getDisplayName(), 1);
                                break;
                            }
                        }
                    } catch (MissingComponentException e) {
                        // If a missing component exception is thrown we'll get it again later, so swallow it.
                    }
                    if (isError) {
                        compiler.error(msg, member);
                        throw new SchemaException("Disallowed substitution group membership");
                    } else {
                        compiler.warning(msg, "SXSD1002", member);
                        // After the warning the member is not added, and no complex types are
                        // recompiled.
                        return;
                    }
                }
            }
            // Once a namespace is sealed its compiled components have been used, so growing a
            // substitution group there would change results already produced; this is refused with
            // an exception located at the member.
            if (member != this &&
                    config.isSealedNamespace(getTargetNamespace())) {
                String msg = "It is not possible to add to the substitution group of element " + getName() +
                        " in namespace '" + getTargetNamespace() + "'," +
                        " because the schema for that namespace has already been used for" +
                        " validating instance documents, or for compiling queries or stylesheets";
                SchemaException err = new SchemaException(msg);
                err.setLocator(member);
                throw err;
            }

            substitutionGroupMembers.add(member);
            // The collection starts as a list for cheap small groups and switches to a hash set
            // once it passes ten entries, because contains() on the list is linear. Membership is
            // checked before adding, so no duplicates are copied over.
            if (substitutionGroupMembers.size() > 10) {
                // change the representation, as a list with a contains() method can get too slow for large schemas
                substitutionGroupMembers =
                        new HashSet<ElementDecl>(substitutionGroupMembers);
            }

            // any change in the substitution group membership requires that all affected complex types are recompiled,
            // to cope with the fact that there may be a substitution group rather than just a single declaration
            // against each wildcard

            if (member != this) {
                // Complex types that use this element have to be recompiled because their content
                // model may now match a group of declarations rather than a single one. Only types
                // registered before this call are covered; types registered later are compiled
                // with the group as it stands then.
                for (UserComplexType type : complexTypesUsingThisElement) {
                    type.recompile(compiler);
                }
            }
        }
    }

    /**
     * Register a complex type that uses this element. This is done when we are trying to diagnose
     * changes to the substitution group of the element, to determine which complex types need to be
     * recompiled. Because the complex types may be declared before or after the element,
     * we can't do it at element definition time.
     * <p>When there is schema-level composition, the same complex type may be registered twice and
     * will be recompiled twice, but that doesn't matter.
     *
     * @param type The complex type
     */

    public synchronized void registerComplexTypeUsingThisElement(UserComplexType type) {
        // The same list-to-set switch as for substitution group members. The duplicate check means
        // a type registered twice is recompiled once per change, not twice.
        if (!complexTypesUsingThisElement.contains(type)) {
            complexTypesUsingThisElement.add(type);
            if (complexTypesUsingThisElement.size() > 10) {
                // change the representation, as a list with a contains() method can get too slow for large schemas
                complexTypesUsingThisElement =
                        new HashSet<UserComplexType>(complexTypesUsingThisElement);
            }
        }
    }

    /**
     * Test whether this element declaration is abstract
     *
     * @return true if the element is declared as abstract
     */

    @Override
    public boolean isAbstract() {
        return isAbstractDecl;
    }

    /**
     * Test whether this element is nillable
     *
     * @return true if the element is nillable
     */

    @Override
    public boolean isNillable() {
        return nillable;
    }

    /**
     * Test whether this is a global element declaration
     *
     * @return true if the element is a global element declaration
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the "abstract" attribute
     *
     * @param isAbstract set true if the element is abstract
     */

    public void setAbstract(boolean isAbstract) {
        isAbstractDecl = isAbstract;
    }

    /**
     * Set the block value
     *
     * @param block the block value as a bit-signficant integer
     */

    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Set the final prohibitions bit-signficant integer code for the derivation methods that may not
     * be used for any derivation relative to this element declaration (substitution group affiliation),
     *
     * @param finalValue the final prohibitions bit-signficant integer code for the derivation methods that may not
     *                   be used for any derivation relative to this element declaration.
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }

    /**
     * Set the value constraint (fixed=".." or default="..." in element declaration)
     *
     * @param vc the value constraint
     */

    @Override
    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    /**
     * State whether the element is nillable
     *
     * @param nillable true if this element declaration is nillable
     */

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }


    /**
     * Set the element name (the qualified name of the element that is matched by this declaration
     * when used as an element declaration)
     *
     * @param elementName    the element name
     * @param fingerprint the integer code corresponding in the name pool to this element name
     */

    public void setElementName(StructuredQName elementName, int fingerprint) {
        this.elementName = elementName;
        this.fingerprint = fingerprint;
        targetNamespace = elementName.getNamespaceUri();
        // Every declaration is a member of its own substitution group. Calling a name setter more
        // than once does not add a second copy, because the member collection already holds this
        // declaration.
        substitutionGroupMembers.add(this);
    }

    /**
     * Set the element name (the qualified name of the element that is matched by this declaration
     * when used as an element declaration)
     *
     * @param elementName the element name
     */

    public void setElementName(StructuredQName elementName) {
        this.elementName = elementName;
        // The fingerprint comes from the configuration's name pool, so the configuration must be
        // set before this is called.
        fingerprint =
                getConfiguration().getNamePool().allocateFingerprint(elementName.getNamespaceUri(), elementName.getLocalPart());

        // every element declaration is a potential member of the substitution group of itself

        targetNamespace = elementName.getNamespaceUri();
        substitutionGroupMembers.add(this);
    }

    /**
     * Get the name of the element declaration
     *
     * @return the element name as a QName
     */
    @Override
    public StructuredQName getComponentName() {
        return elementName;
    }

    /**
     * Get the name pool fingerprint for this element declaration
     *
     * @return the fingerprint of the element name
     */

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Method used in schema compilation (and also in PreparedSchema for schema-level composition)
     * to add to an element declaration the "substitution group" reference to a parent element,
     * indicating that this element can be legally substituted for the parent.
     *
     * @param qName the name of the head of the substitution group
     */

    public void addSubstitutionGroupHead(StructuredQName qName) {
        if (substitutionGroupOwners == null) {
            substitutionGroupOwners = new ArrayList<SimpleComponentReference>(2);
        }
        // The reference records only the head's name; the target is resolved later by fixup or
        // lookForCycles. Its locator is this declaration, so any resolution error points here.
        SimpleComponentReference headRef = new SimpleComponentReference(801, qName, getConfiguration());
        headRef.setLocator(this);   // for error reporting
        substitutionGroupOwners.add(headRef);
    }

    /**
     * Set the type of this element
     *
     * @param type a reference to the SchemaType object representing the declared type
     */

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     * Add a type alternative to this element declaration
     *
     * @param alternative the type alternative to be added
     */

    public void addTypeAlternative(TypeAlternative alternative) {
        if (typeAlternatives == null) {
            typeAlternatives = new ArrayList<TypeAlternative>(5);
        }
        typeAlternatives.add(alternative);
    }

    /**
     * Test whether this element declaration has type alternatives
     *
     * @return true if this element has a type alternative table
     */

    @Override
    public boolean hasTypeAlternatives() {
        return typeAlternatives != null;
    }

    /**
     * Get the list of type alternatives defined for this element
     *
     * @return the list of type alternatives, or null if there are none
     */

    public List<TypeAlternative> getTypeAlternatives() {
        return typeAlternatives;
    }

    /**
     * Check for cycles in SGHead references
     *
     * @param references the list of references found so far. At the time this method is called, the
     *                   list holds a set of ElementDecl objects that are already known to be members
     *                   of this declaration's substitution group
     * @param compiler   the SchemaCompiler for use in diagnostics
     * @throws net.sf.saxon.type.SchemaException
     *          if a circularity is detected
     */


    @Override
    public void lookForCycles(Stack<SchemaComponent> references,
                              SchemaCompiler compiler) throws SchemaException {
        // Every declaration already on the stack is a descendant in the substitution chain that
        // led here. Finding this declaration among them means the head chain loops back to itself,
        // which is an error. Otherwise each one is added as a member, so members are recorded
        // transitively: a member of a member also joins this group.
        for (Object reference : references) {
            ElementDecl member = (ElementDecl) reference;
            if (member == this) {
                compiler.error("Element declaration " + getDisplayName() +
                        " participates in a substitution group whose definition is circular", this);
                throw new SchemaException("Circular definition found");
            }
            addSubstitutionGroupMember(member, compiler);
        }

        if (substitutionGroupOwners != null) {
            // This declaration is pushed before descending into its heads, so they see it as a
            // member, and popped afterwards, so sibling branches do not see each other's paths.
            references.push(this);
            for (ComponentReference headRef : substitutionGroupOwners) {
                // Heads that cannot be resolved are skipped silently here; fixupSubstitutionGroup
                // has already warned about undeclared heads.
                headRef.tryToResolve(compiler, false);
                if (headRef.isResolved()) {
                    ElementDecl head = ((ElementDecl) headRef.getTarget());
                    head.lookForCycles(references, compiler);
                }
            }
            references.pop();
        }
    }

    /**
     * Fix up references
     *
     * @param compiler the schema compiler
     * @return true if fixup was successful, false if one or more references could not be resolved
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // The VALIDATING status marks a fixup in progress, so a circular reference that comes back
        // to this declaration skips the body instead of recursing for ever. The final status
        // assignment below still runs on such re-entry and overwrites the in-progress marker with
        // VALIDATED.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    ElementDecl decl = (ElementDecl) PreparedSchema.validateReference(headRef, compiler, false);
                    // An unresolvable head makes the declaration invalid and drops all of its
                    // affiliations, so later code sees it as having no substitution group at all.
                    if (decl == null) {
                        setFixupStatus(SchemaValidationStatus.INVALID);
                        substitutionGroupOwners = null;
                        return false;
                    }
                    // Each head's result overwrites the running result instead of combining with
                    // it, so only the last head's fixup outcome survives this loop.
                    result = decl.fixup(compiler);
                }
            }
            // A dangling type reference is left alone here; a reference that does not resolve is
            // replaced by a fresh one built from a fixed fingerprint, and the declaration is
            // marked invalid.
            if (typeReference != null && !typeReference.isDangling()) {
                SchemaType type;
                try {
                    type = (SchemaType) PreparedSchema.validateReference(
                            typeReference, compiler, false);
                } catch (MissingComponentException e) {
                    type = null;
                }
                if (type == null) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    typeReference = new TypeReference(575, getConfiguration(), this);
                    return false;
                } else if (type instanceof UserSchemaComponent) {
                    result &= ((UserSchemaComponent) type).fixup(compiler);
                }
            }
            if (hasTypeAlternatives()) {
                for (TypeAlternative ta : getTypeAlternatives()) {
                    result &= ta.fixup(compiler);
                }
            }
            for (IdentityConstraintReference icr : constraintRefs) {
                // Identity constraint references are only attempted here, without failing fixup;
                // failure to resolve is reported by validate.
                icr.tryToResolve(compiler, false);
            }
        }
        setFixupStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    /**
     * Get the NodeTest that tests elements with this declaration
     *
     * @return the NodeTest
     * @throws net.sf.saxon.type.MissingComponentException
     *          if the component is not available
     */
    @Override
    public NodeTest makeSchemaNodeTest() throws MissingComponentException {
        return new SchemaElementTest(this);
    }


    /**
     * Method to complete validation of the element declaration according to the rules
     * of the XML Schema language
     *
     * @param compiler the schema compiler
     * @return true if all is well; false if the validation fails
     * @throws SchemaException if an error is found and if the error is to be reported
     *                         immediately
     */

    @Override
    public boolean validate(SchemaCompiler compiler)
            throws SchemaException {
        if (!isValidationNeeded()) {
            return true;
        }

        setValidationStatus(SchemaValidationStatus.VALIDATING);

        boolean result = true;
        boolean checkFirstSubstitutionGroup = true;


        // If no type has been established for the element declaration, but it has a substitution
        // group affiliation, then inherit the type from the affiliation.

        if (typeReference != null) {
            // Type has been explicitly specified. Test that it can be resolved.
            typeReference.tryToResolve(compiler, false);
        } else if (substitutionGroupOwners != null) {
            // With no explicit type, the type is taken from the first listed head only. The head's
            // type is computed at this point, so the head must be resolvable now. If it is not,
            // the type falls back to xs:anyType.
            ElementDecl head = (ElementDecl) PreparedSchema.validateReference(
                    substitutionGroupOwners.get(0), compiler, false);
            if (head != null) {
                SchemaType headType = head.getType();
                typeReference = new TypeReference(
                        headType.getFingerprint(), getConfiguration(), this);
                typeReference.setTarget(headType);
                // After inheriting the type from the first head, its final-derivation check below
                // is skipped. The remaining heads, and the one-group rule for XSD 1.0, are still
                // checked.
                checkFirstSubstitutionGroup = false;
            } else {
                typeReference = new TypeReference(
                        AnyType.getInstance().getFingerprint(), getConfiguration(), this);
                typeReference.setTarget(AnyType.getInstance());
                checkFirstSubstitutionGroup = false;
            }
        }

        if (typeReference != null) {
            PreparedSchema.validateReference(typeReference, compiler, false);
            if (!typeReference.isResolved()) {
                setValidationStatus(SchemaValidationStatus.INVALID);
                // An unresolved type marks the declaration invalid but returns true, so the caller
                // does not treat this as a reported failure.
                return true;
            }
        }

        SchemaType type = getType();
        if (type != null) {
            if (type.isComplexType()) {
                if (type instanceof UserComplexType) {
                    result = ((UserComplexType) type).validate(compiler);
                }
            } else if (type.isSimpleType()) {
                SimpleType simpleType = (SimpleType) type;

                if (simpleType instanceof UserSimpleType) {
                    // make sure the simple type is normalized and validated if user-defined
                    result = ((UserSimpleType) simpleType).validate(compiler);
                }

                if (result) {
                    // Under XSD 1.0 the base type whose fingerprint is tested here is the one the
                    // message calls xs:ID, and such an element may carry no value constraint.
                    // Later language versions skip this check.
                    if (compiler.getLanguageVersion() == 10 &&
                            getValueConstraint() != null &&
                            simpleType.getBuiltInBaseType().getFingerprint() == 560) {
                        compiler.error("An element of type xs:ID must have no fixed or default value", this);
                        result = false;
                    }
                }
            }

            if (getFixedValue() != null) {
                result &= validateSimpleValue(type, "fixed", compiler);
            }

            if (getDefaultValueLexicalForm() != null) {
                result &= validateSimpleValue(type, "default", compiler);
            }

            // final prohibitions on any substitution group affiliations

            boolean first = true;
            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    // The first head is checked only when the type was given explicitly; every
                    // other head is always checked against its own final prohibitions.
                    if (checkFirstSubstitutionGroup || !first) {
                        ElementDecl head = (ElementDecl) PreparedSchema.validateReference(headRef, compiler, false);
                        if (head != null) {
                            SchemaType headType = head.getType();
                            try {
                                compiler.getConfiguration().checkTypeDerivationIsOK(
                                        type, headType, head.finalProhibitions);
                            } catch (SchemaException err) {
                                compiler.error("Element " + getDisplayName() +
                                        " cannot be in the substitution group of " +
                                        head.getDisplayName() + ". " +
                                        err.getMessage(), this);
                                result = false;
                            }
                        }
                    }
                    if (compiler.getLanguageVersion() == 10 && !first) {
                        compiler.error("In XML Schema 1.0, an element can participate in one substitution group only", this);
                    }
                    first = false;
                }
            }

            for (IdentityConstraintReference constraintRef : this.constraintRefs) {
                // Identity constraints are type-checked later, once all components are available,
                // against the element's resolved type.
                compiler.addPendingTypeCheck(constraintRef, type);
            }
        }

        if (hasTypeAlternatives()) {
            for (TypeAlternative ta : this.getTypeAlternatives()) {
                SchemaType altType = ta.getSchemaType();
                if (altType instanceof UserDefinedType) {
                    result &= ((UserSchemaComponent) altType).validate(compiler);
                }
                // An alternative whose type is the error type needs no derivation check; every
                // other alternative must derive from the declared type within this element's final
                // prohibitions.
                if (altType != ErrorType.getInstance()) {
                    try {
                        compiler.getConfiguration().checkTypeDerivationIsOK(altType, type, this.finalProhibitions);
                    } catch (SchemaException err) {
                        compiler.error("Invalid alternative type. " + err.getMessage(), ta);
                        result = false;
                    }
                }
            }
        }

        // Resolve all the identity constraint references, and check that each
        // reference targets a constraint of the expected kind

        for (IdentityConstraintReference icr : constraintRefs) {
            icr.tryToResolve(compiler, false);
            if (!icr.isResolved()) {
                compiler.error("Cannot resolve integrity constraint reference " +
                        icr.getTargetComponentName().getDisplayName(), this);
                // One unresolvable constraint reference ends validation at once, and the status
                // stays VALIDATING instead of becoming INVALID.
                return false;
            }
            IdentityConstraint ic = icr.getTarget();
            // The expected kind is compared against the class of the resolved constraint; the
            // three codes correspond to key, keyref and unique, as the error messages show. Any
            // other code is not checked.
            switch (icr.getExpectedKindOfConstraint()) {
                case 599:
                    if (!(ic instanceof Key)) {
                        compiler.error("Target of xs:key reference must be an xs:key element", icr);
                        result = false;
                    }
                    break;
                case 600:
                    if (!(ic instanceof KeyRef)) {
                        compiler.error("Target of xs:keyref reference must be an xs:keyref element", icr);
                        result = false;
                    }
                    break;
                case 625:
                    if (!(ic instanceof Unique)) {
                        compiler.error("Target of xs:unique reference must be an xs:unique element", icr);
                        result = false;
                    }
                    break;
                default:
            }
        }

        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    /**
     * Check whether this element declaration can replace another in a substitution group, by reason
     * of type derivation. This method does not
     * check that the required relationship between the two elements exists, that must be
     * checked separately.
     *
     * @param other the head of the substitution group
     * @return null if the element can validly be included in the substitution group; otherwise
     *         returns a message explaining the reason.
     * @throws MissingComponentException if the type of either element is not available
     */
    private String isValidlySubstitutable(ElementDecl other)
            throws MissingComponentException {
        int block = other.getBlock();

        // Identity is checked before the block test, so an element stays in its own substitution
        // group even when substitution is blocked.
        if (this == other) {  // an element can always substitute for itself
            return null;
        }

        // This bit of the head's block mask is the one serialized as "substitution"; when it is
        // set, no member may substitute regardless of type derivation.
        if ((block & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
            return "substitution has been blocked";
        }

        boolean found = false;

        LinkedList<ElementDecl> unsearched = new LinkedList<ElementDecl>();
        unsearched.add(this);
        while (!unsearched.isEmpty()) {
            // The search starts from this declaration and walks upward through substitution group
            // heads, breadth first, until the other declaration appears among the pending entries;
            // heads reached by more than one route are queued again, so this terminates only if
            // the head graph has no cycles, which lookForCycles checks.
            if (unsearched.contains(other)) {
                found = true;
                break;
            }
            // Removing the front entry and appending its heads means every ancestor head is
            // eventually examined, not just the direct ones; for example A in group B, B in group
            // C gives [A], then [B], then [C].
            ElementDecl first = unsearched.pollFirst();
            unsearched.addAll(first.getSubstitutionGroupOwners());
        }
        if (!found) {
            return "element declaration is not a member of the substitution group";
        }

        // walk up the derivation chain of the substituted element. If any of the steps
        // is blocked, then we cannot perform a substitution.

        int actualDerivations = 0;
        int prohibitedDerivations = block;
        SchemaType t = getType();
        SchemaType ot = other.getType();
        if (ot == null) {
            ot = AnyType.getInstance();
        }
        // This walks the derivation chain of this declaration's type up to the head's type,
        // collecting every derivation method used and every method blocked on the way. For
        // example, T2 extends T1 restricts H gives actualDerivations = extension|restriction.
        while (t != null && t != AnyType.getInstance() &&
                !t.isSameType(ot)) {
            actualDerivations |= t.getDerivationMethod();
            t = t.getBaseType();
            // note, base type might be simple type (eg. through xsi:type) in which case
            // getBlock() returns zero.
            prohibitedDerivations |= t.getBlock();
        }
        // Any overlap between methods used and methods blocked rejects the substitution. The
        // message text is matched by prefix in addSubstitutionGroupMember to decide between an
        // error and a warning, so keep the two in step.
        if ((actualDerivations & prohibitedDerivations) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";
        }

        return null;
    }

    /**
     * Perform validation of the fixed or default attributes held on the element declaration.
     *
     * @param compiler the schema compiler
     * @return true if the attributes were compatible with the type; false if errors were found.
     * @throws SchemaException if any error is found
     */
    private boolean validateSimpleValue(SchemaType type, String property, SchemaCompiler compiler)
            throws SchemaException {
        SimpleType simpleType;
        // The simple type against which a fixed or default value is checked. For simple content it
        // is the content type. For mixed content it is xs:string, allowed only when the type is
        // emptiable. Element-only and empty content cannot carry a value.
        if (type.isSimpleType()) {
            simpleType = (SimpleType) type;
        } else if (((ComplexType) type).isSimpleContent()) {
            simpleType = ((ComplexType) type).getSimpleContentType();

        } else if (((ComplexType) type).isMixedContent()) {
            if (((ComplexType) type).isEmptiable()) {
                simpleType = BuiltInAtomicType.STRING;
            } else {
                compiler.error("An element with mixed content may have a " + property + " value only if its type is emptiable", this);
                return false;
            }
        } else {
            compiler.error("An element with a " + property + " value must have simple or mixed content", this);
            return false;
        }
        assert simpleType != null;
        // A definition still in source form is validated first, then replaced by its working type,
        // so the value is typed against the compiled type.
        if (simpleType instanceof SimpleTypeDefinition) {
            boolean result = ((SimpleTypeDefinition) simpleType).validate(compiler);
            if (!result) {
                return false;
            }
            simpleType = ((SimpleTypeDefinition) simpleType).getWorkingType();
        }

        if (valueConstraint != null) {
            // Building the typed value uses this element's namespace resolver so that QName-valued
            // constraints resolve against the declaring context.
            return valueConstraint.makeTypedValue(compiler, simpleType, getNamespaceResolver(), this);
        } else {
            return true;
        }
    }

    /**
     * Fix up this element declaration with respect to its substitution group affiliations.
     *
     * @param compiler - the schema compiler
     */

    protected void fixupSubstitutionGroup(SchemaCompiler compiler) throws SchemaException {
        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                ElementDecl head = (ElementDecl) PreparedSchema.validateReference(headRef, compiler, false);
                if (head == null) {
                    // A missing head is only a warning here. The cycle check that follows skips
                    // unresolved heads.
                    String err = "Element " + Err.wrap(headRef.getTargetComponentName().getDisplayName(), 1) +
                            " is referenced as head of a substitution group for " +
                            Err.wrap(getDisplayName()) +
                            ", but is not declared in the schema";
                    compiler.warning(err, "SXSD1003", this);
                }
            }
            lookForCycles(new Stack<SchemaComponent>(), compiler);
        }
    }

    /**
     * Test whether two references to an element declaration actually refer to the same
     * element declaration, allowing for the complex rules that say that within a single parent
     * complex type/model group/redefine element, two references to the same name must refer
     * to the same element declaration
     *
     * @param other the other element declaration
     * @return true if these must refer to the same declaration, or are obliged
     *         by the rules to refer to two equivalent declarations
     */

    public boolean isSameDeclaration(ElementDecl other) {
        if (this == other) {
            return true;
        }
        // This declaration is rejected early on name, and then on generated id, so only
        // declarations produced from the same source position can compare as equal here.
        if (this.getFingerprint() != other.getFingerprint()) {
            return false;
        }

        if (!this.generatedId.equals(other.generatedId)) {
            return false;
        }

        if (this.getBlock() != other.getBlock()) {
            return false;
        }
        if (this.getSubstitutionGroupExclusions() != other.getSubstitutionGroupExclusions()) {
            return false;
        }
        // Anonymous types cannot be compared by fingerprint, so any two anonymous types are
        // treated as equivalent. If either side has no type reference, the types are not compared
        // at all.
        if (this.typeReference != null && other.typeReference != null) {
            if (this.typeReference.isAnonymousType()) {
                return other.typeReference.isAnonymousType();
            }
            return this.typeReference.getTargetFingerprint() == other.typeReference.getTargetFingerprint();
        }
        return true;
        // we don't bother with the context of the element declaration.
    }

    /**
     * For element declarations with type alternatives, test whether two declarations with the
     * same effective name have type tables that are statically compatible. This is used for
     * detecting pairs of elements defined in the same containing component (which must have
     * compatible type tables) as well as redefinitions during schema-level composition.
     *
     * @param other the other element declaration with the same name and same scope
     * @return true if the type tables are equivalent
     */

    public boolean hasSameTypeTable(ElementDecl other) throws MissingComponentException {
        // Equal type tables require the same declared type and alternatives that match pairwise in
        // order, each with the same condition expression, default element namespace, base URI,
        // type and namespace bindings. Having alternatives on one side only means the tables
        // differ.
        if (this.isSameDeclaration(other)) {
            return true;
        }
        if (typeAlternatives == null && other.typeAlternatives == null) {
            return true;
        }
        if (typeAlternatives != null && other.typeAlternatives != null) {
            if (typeAlternatives.size() != other.typeAlternatives.size()) {
                return false;
            }
            if (!this.getType().isSameType(other.getType())) {
                return false;
            }
            for (int i = 0; i < typeAlternatives.size(); i++) {
                TypeAlternative a0 = typeAlternatives.get(i);
                TypeAlternative a1 = other.typeAlternatives.get(i);
                XPathExpression c0 = a0.getCondition();
                XPathExpression c1 = a1.getCondition();
                if ((c0 == null) != (c1 == null)) {
                    return false;
                }
                if (c0 != null) {
                    if (!c0.getInternalExpression().isEqual(c1.getInternalExpression())) {
                        return false;
                    }
                }
                if (!a0.getDefaultElementNamespace().equals(a1.getDefaultElementNamespace())) {
                    return false;
                }
                if (!a0.getBaseURI().equals(a1.getBaseURI())) {
                    return false;
                }
                if (!a0.getSchemaType().isSameType(a1.getSchemaType())) {
                    return false;
                }
                // Prefix sets must match exactly. The first loop rejects extra prefixes in the
                // second context, and the second loop requires every prefix from the first context
                // to map to the same URI in the second.
                Set<String> prefixes0 = new HashSet<String>();
                Iterator<String> it = a0.getNamespaceContext().iteratePrefixes();
                while (it.hasNext()) {
                    prefixes0.add(it.next());
                }
                Iterator<String> it1 = a1.getNamespaceContext().iteratePrefixes();
                while (it1.hasNext()) {
                    String prefix = it1.next();
                    if (!prefixes0.contains(prefix)) {
                        return false;
                    }
                }
                for (String p : prefixes0) {
                    if (!(a0.getNamespaceContext().getURIForPrefix(p, false)).equals(
                            a1.getNamespaceContext().getURIForPrefix(p, false))) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "ElementDeclaration " + getName();
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("element");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            if (!(getTargetNamespace().isEmpty())) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        // getType falls back to xs:anyType, so the type attribute is always written even when no
        // type was declared.
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        if (getDefaultValueLexicalForm() != null) {
            serializer.emitAttribute("default", getDefaultValueLexicalForm().toString());
        }
        serializer.emitAttribute("nillable", isNillable() ? "true" : "false");
        if (finalProhibitions != 0) {
            // Final bits are written as a space-separated list in a fixed order, for example
            // extension plus restriction gives "extension restriction".
            String ex = "";
            if ((finalProhibitions & SchemaType.DERIVATION_EXTENSION) != 0) {
                ex = "extension";
            }
            if ((finalProhibitions & SchemaType.DERIVATION_RESTRICTION) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }
        if (block != 0) {
            String dis = "";
            if ((block & SchemaType.DERIVATION_EXTENSION) != 0) {
                dis = "extension";
            }
            if ((block & SchemaType.DERIVATION_RESTRICTION) != 0) {
                dis += (dis.isEmpty() ? "" : " ") + "restriction";
            }
            if ((block & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
                dis += (dis.isEmpty() ? "" : " ") + "substitution";
            }
            serializer.emitAttribute("block", dis);
        }
        serializer.emitAttribute("abstract", isAbstractDecl ? "true" : "false");
        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                serializer.startElement("substitutionGroupAffiliation");
                serializer.emitAttribute("ref", serializer.getId(headRef.getTarget(), false));
                serializer.endElement();
            }
        }
        if (hasTypeAlternatives()) {
            for (TypeAlternative alt : this.getTypeAlternatives()) {
                alt.serialize(serializer);
            }
        }
        for (IdentityConstraintReference icr : this.getIdentityConstraints()) {
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId(icr.getTarget(), false));
            serializer.endElement();
        }
        if (getValueConstraint() != null) {
            getValueConstraint().serialize(serializer);
        }
        serializer.endElement();
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        final ElementDecl thisDecl = this;
        // This function returns a component property selected by name. Unknown names give the
        // empty sequence rather than an error.
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Element Declaration");
                case "implementation":
                    return new ObjectValue<>(thisDecl);
                case "name":
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(getTargetNamespace().toUnicodeString());
                case "type definition":
                    return getType().getComponentAsFunction();
                case "type table":
                    if (hasTypeAlternatives()) {
                        CallableDelegate typeTable = new CallableDelegate((context1, arguments1) -> {
                            String key1 = arguments1[0].head().getStringValue();
                            switch (key1) {
                                case "class":
                                    return StringValue.bmp("Type Table");
                                case "alternatives": {
                                    List<Item> list = new ArrayList<>();
                                    for (TypeAlternative ta : getTypeAlternatives()) {
                                        list.add(ta.getComponentAsFunction());
                                    }
                                    return SequenceExtent.makeSequenceExtent(list);
                                }
                                case "default type definition":
                                    // The last alternative is reported as the default type
                                    // definition, so the alternatives list is taken to end with
                                    // its default entry.
                                    return typeAlternatives.get(typeAlternatives.size() - 1).getComponentAsFunction();
                                default:
                                    return EmptySequence.getInstance();
                            }
                        });
                        return new CallableFunction(1, typeTable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "scope":{
                    CallableDelegate scopeFunction = new CallableDelegate((context12, arguments12) -> {
                        String key12 = ((StringValue) arguments12[0].head()).getStringValue();
                        switch (key12) {
                            case "class":
                                return StringValue.bmp("Scope");
                            case "variety":
                                return StringValue.bmp(isGlobal() ? "global" : "local");
                            case "parent":
                                if (isGlobal()) {
                                    return EmptySequence.getInstance();
                                } else if (getContainingComplexType() != null) {
                                    return getContainingComplexType().getComponentAsFunction();
                                } else if (getContainingModelGroup() != null) {
                                    return getContainingModelGroup().getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            default:
                                return EmptySequence.getInstance();
                        }
                    });
                    return new CallableFunction(1, scopeFunction, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
                }
                case "value constraint":
                    return getValueConstraintAsFunction(this);
                case "nillable":
                    return BooleanValue.get(isNillable());
                case "identity-constraint definitions": {
                    List<Item> constraints = new ArrayList<>();
                    for (IdentityConstraintReference ic : getIdentityConstraints()) {
                        constraints.add(ic.getTarget().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(constraints);
                }
                case "substitution group affiliations": {
                    List<Item> groups = new ArrayList<>();
                    // Resolving affiliations here calls getSubstitutionGroupOwners, which casts
                    // each head target; unresolved heads come back as null entries.
                    for (ElementDecl decl : getSubstitutionGroupOwners()) {
                        groups.add(decl.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(groups);
                }
                case "substitution group exclusions": {
                    List<AtomicValue> exclusions = new ArrayList<>();
                    if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_EXTENSION) != 0) {
                        exclusions.add(StringValue.bmp("extension"));
                    }
                    if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        exclusions.add(StringValue.bmp("restriction"));
                    }
                    return new AtomicArray(exclusions);
                }
                case "disallowed substitutions": {
                    List<AtomicValue> exclusions = new ArrayList<>();
                    if ((getBlock() & SchemaType.DERIVATION_EXTENSION) != 0) {
                        exclusions.add(StringValue.bmp("extension"));
                    }
                    if ((getBlock() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        exclusions.add(StringValue.bmp("restriction"));
                    }
                    if ((getBlock() & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
                        exclusions.add(StringValue.bmp("substitution"));
                    }
                    return new AtomicArray(exclusions);
                }
                case "abstract":
                    return BooleanValue.get(isAbstract());
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Equality is defined to test not just that this is the same element declaration,
     * but that it gives equivalent results (in particular, the final and type properties may
     * also affect the outcome). There is no simple way to ensure object identity by
     * copying with referential integrity.
     *
     * @param other the object to compare with this one.
     * @return true if the other object is equivalent
     */

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object other) {
        // Equality compares name, type fingerprint, block and final settings, plus the fixed value
        // when this side has one. Two declarations with different types in different scopes are
        // therefore distinct even though they share a name.
        if (!(other instanceof ElementDecl)) {
            return false;
        }
        ElementDecl e2 = (ElementDecl) other;
        return this.getFingerprint() == e2.getFingerprint() &&
                this.getTypeFingerprint() == e2.getTypeFingerprint() &&
                this.getBlock() == e2.getBlock() &&
                this.getSubstitutionGroupExclusions() == e2.getSubstitutionGroupExclusions() &&
                (this.getFixedValueLexicalForm() == null || this.getFixedValueLexicalForm().equals(e2.getFixedValueLexicalForm()));
    }

    /**
     * The hashcode is chosen so as to reflect the equals() method
     */

    @Override
    public int hashCode() {
        // Only the two fingerprints feed the hash, both of which are compared by equals, so equal
        // declarations always hash alike. The type fingerprint is shifted left by ten bits so that
        // it does not cancel out the element fingerprint in the XOR.
        return getFingerprint() ^ (getTypeFingerprint() << 10);
    }
}
