/*
 * SimpleTypeDefinition holds a simple type as read from a schema document: a base type reference,
 * an optional list item reference, union member references and a list token separator. fixup
 * resolves those references, fixing up any referenced definitions first, and then builds a
 * concrete UserAtomicType, UserListType or UserUnionType as the working type. Once that type
 * exists, validation, typed-value conversion, content checking and serialization are passed on to
 * it; most of these throw UnsupportedOperationException before it exists. The fixup status moves
 * from UNVALIDATED through VALIDATING to VALIDATED or INVALID, and fixup must finish before the
 * delegating methods are used.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.EnumerationFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.FractionDigitsFacet;
import com.welromex.ee.schema.MaxExclusiveFacet;
import com.welromex.ee.schema.MaxInclusiveFacet;
import com.welromex.ee.schema.MinExclusiveFacet;
import com.welromex.ee.schema.MinInclusiveFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SchemaModelSerializer;
import com.welromex.ee.schema.TotalDigitsFacet;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.UserListType;
import com.welromex.ee.schema.UserSchemaComponent;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A XSSimpleType definition within a Saxon PreparedSchema object.
 */

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent {

    /**
     * Checked only in fixup. When false, a complex base type is rejected; when true, the base must
     * be a complex type with simple content.
     */
    private boolean isSimpleContent = false;
    /**
     * A non-null value makes isListType true directly, whatever the derivation method, and makes
     * fixup resolve the item type.
     */
    private TypeReference itemTypeReference = null;     // used for list types
    /**
     * Copied onto every list type built by makeListType, including the fallback lists built when
     * the item type is bad.
     */
    private RegularExpression tokenSeparator = null;    // used for list types
    /**
     * Stays null until the first addMemberType call, and any non-null value makes isUnionType
     * true. For union derivation, makeWorkingType replaces null with an empty list before it
     * checks the members.
     */
    private List<TypeReference> members = null;      // used for union types
    // the actual type implementation. May not be filled in yet for forward references
    private UserSimpleType workingType = null;

    /**
     * Only the configuration is stored here; the base, item type, members and flags are set
     * through setters before fixup runs.
     */
    public SimpleTypeDefinition(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Set a reference to the item type, for a list type
     *
     * @param itemType a reference to the item type
     */

    public void setItemTypeReference(TypeReference itemType) {
        this.itemTypeReference = itemType;
    }

    /**
     * Determine whether this is an atomic type
     *
     * @return true if this is an atomic type
     */

    @Override
    public boolean isAtomicType() {
        // Atomic is decided by elimination, so a restriction of a list or union base is not
        // atomic, because the two checks it calls follow the base.
        return !isListType() && !isUnionType();
    }

    /**
     * Determine whether this is a list type
     *
     * @return true if this is a list type
     */

    @Override
    public boolean isListType() {
        // A restriction counts as a list if its base type is one; for example, restricting
        // xs:NMTOKENS gives true. The cast requires that the base resolve to a simple type when
        // this branch is reached.
        return (itemTypeReference != null) ||
                (getDerivationMethod() == DERIVATION_RESTRICTION && getBaseTypeReference() != null
                        && ((SimpleType) getBaseType()).isListType());
    }

    /**
     * Determine whether this is a union type
     *
     * @return true if this is a union type
     */

    @Override
    public boolean isUnionType() {
        // This mirrors isListType: explicit members, or a restriction whose resolved base is a
        // union, make it a union type.
        return members != null || (getDerivationMethod() == DERIVATION_RESTRICTION && getBaseTypeReference() != null
                && ((SimpleType) getBaseType()).isUnionType());
    }

    /**
     * Say whether this type is used to construct a simple content type
     *
     * @param b true if this simple type is used to construct a complexType
     */

    public void setIsSimpleContent(boolean b) {
        // Only has an effect if called before fixup, which reads the flag while checking a complex
        // base type.
        isSimpleContent = b;
    }

    /**
     * Add a member type to a union type
     *
     * @param memberType the member type to be added.
     */

    public void addMemberType(TypeReference memberType) {
        // The list is created on first use. Duplicate references are kept, and each one is
        // resolved separately in fixup.
        if (members == null) {
            members = new ArrayList<>(5);
        }
        members.add(memberType);
    }

    /**
     * Set the token separator for list types derived from built-in list types
     *
     * @param separator set the regular expression used to separate tokens in a list
     */

    public void setTokenSeparator(RegularExpression separator) {
        // Only list types built afterwards by makeListType pick up this separator.
        this.tokenSeparator = separator;
    }

    /**
     * Get the simpleType that this SimpleTypeDefinition object represents
     *
     * @return the simple type that this simpleTypeDefinition object represents
     */

    public UserSimpleType getWorkingType() {
        // Null until fixup or makeWorkingType assigns it. Other definitions read it to point their
        // references at the concrete type instead of at this definition.
        return workingType;
    }

    /**
     * Fix up this schema component
     *
     * @param compiler the schema compiler
     * @return true if fixup succeeded
     * @throws SchemaException if fixup detects an invalid schema component
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {

        // Any status other than UNVALIDATED returns at once. This includes VALIDATING, so a
        // definition that refers back to one being fixed up does not recurse forever.
        if (getFixupStatus() != SchemaValidationStatus.UNVALIDATED) {
            return true;
        }

        // Set before any reference is resolved, so that re-entry through a cycle stops at the
        // check above.
        setFixupStatus(SchemaValidationStatus.VALIDATING);

        // With no base, a reference to xs:anySimpleType is created with its target already set. It
        // counts as resolved and skips the lookup below.
        if (getBaseTypeReference() == null) {
            // unspecified base type: xs:anySimpleType
            TypeReference ty = new TypeReference(573, compiler.getConfiguration(), this);
            ty.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(ty);
        }

        TypeReference baseRef = getBaseTypeReference();
        // Only unresolved base references are looked up. An unknown name yields null, and the
        // definition becomes INVALID.
        if (baseRef != null && !baseRef.isResolved()) {
            SchemaType typeDef = (SchemaType) PreparedSchema.validateReference(baseRef, compiler, true);
            if (typeDef == null) {
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
            if (typeDef instanceof UserSchemaComponent) {
                // The referenced component is fixed up first so that its working type exists
                // before this type uses it as a base.
                boolean b = ((UserSchemaComponent)typeDef).fixup(compiler);
                if (!b) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
                if (typeDef instanceof SimpleTypeDefinition) {
                    // The base reference is pointed at the referenced definition's built type, so
                    // getBaseType later returns the concrete list, union or atomic type. It stays
                    // unchanged if that type is still null, for example inside a cycle.
                    SchemaType s = ((SimpleTypeDefinition)typeDef).getWorkingType();
                    if (s != null) {
                        baseRef.setTarget(s);
                    }
                } else if (typeDef.isComplexType()) {
                    // A complex base type is only accepted when building the content type of a
                    // complex type with simple content
                    if (!isSimpleContent) {
                        // Without the simple-content flag, any complex base is an error.
                        compiler.error(
                                "A simple type cannot have a complex type " + Err.wrap(typeDef.getDescription()) + " as its base type",
                                this);
                        setFixupStatus(SchemaValidationStatus.INVALID);
                        return false;
                    } else if (!((ComplexType)typeDef).isSimpleContent()) {
                        // This path also marks the validation status INVALID, not just the fixup
                        // status.
                        compiler.error("A complex type with simple content " + Err.wrap(typeDef.getDescription()) +
                                " cannot have a type with complex content as its base type", this);
                        setFixupStatus(SchemaValidationStatus.INVALID);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    } else if (typeDef instanceof UserComplexType) {
                        // For a user complex type, the base becomes that type's simple content
                        // type. Its reference must resolve, or this definition is INVALID.
                        TypeReference ref = ((UserComplexType)typeDef).getSimpleContentTypeReference();
                        if (ref != null) {
                            PreparedSchema.validateReference(ref, compiler, false);
                            if (!ref.isResolved()) {
                                setFixupStatus(SchemaValidationStatus.INVALID);
                                return false;
                            }
                        }
                        setBaseTypeReference(ref);
                    }
                }
            }
        }

        // Applies only to list types declared with an explicit item type. Restrictions of list
        // types take their item type from the base further down.
        if (itemTypeReference != null) {
            boolean badItemType = false;
            SchemaType type = (SchemaType) PreparedSchema.validateReference(itemTypeReference, compiler, false);
            if (type == null) {
                badItemType = true;
            } else if (type instanceof UserSchemaComponent) {
                boolean r = ((UserSchemaComponent)type).fixup(compiler);
                if (!r) {
                    badItemType = true;
                } else if (type instanceof SimpleTypeDefinition) {
                    SchemaType s = ((SimpleTypeDefinition)type).getWorkingType();
                    if (s != null) {
                        itemTypeReference.setTarget(s);
                    }
                } else if (type.isComplexType()) {
                    // A complex item type is reported here. An unknown or failing item type is
                    // marked bad without a message at this point.
                    badItemType = true;
                    compiler.error("A list type cannot have a complex type " + Err.wrap(type.getDescription()) +
                            " as its item type", this);
                }
            }
            // Even on failure a list working type is built, with an item reference made from
            // fingerprint 575. workingType is then non-null, so later calls delegate instead of
            // throwing.
            if (badItemType) {
                UserListType list = makeListType();
                list.setItemTypeReference(
                        new TypeReference(575, getConfiguration(), this));
                workingType = list;
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }

        // Members are resolved in order, and the first unknown or complex member stops the loop.
        // Only SimpleTypeDefinition members are fixed up and retargeted to their working types
        // here.
        if (members != null) {
            for (TypeReference o : members) {
                SchemaType typeDef = (SchemaType) PreparedSchema.validateReference(o, compiler, false);
                if (typeDef == null) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
                if (typeDef instanceof SimpleTypeDefinition) {
                    boolean b = ((SimpleTypeDefinition)typeDef).fixup(compiler);
                    if (!b) {
                        setFixupStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                    SchemaType s = ((SimpleTypeDefinition)typeDef).getWorkingType();
                    if (s != null) {
                        o.setTarget(s);
                    }
                } else if (typeDef.isComplexType()) {
                    compiler.error("A member of a union type cannot be a complex type " + typeDef.getDescription(), this);
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
            }
        }

        // makeWorkingType decides the final status. On failure the validation status is also set
        // to INVALID.
        boolean result = makeWorkingType(compiler);
        if (result) {
            setFixupStatus(SchemaValidationStatus.VALIDATED);
            return true;
        } else {
            setFixupStatus(SchemaValidationStatus.INVALID);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

    }

    /**
     * Construct a working type implementation for a user-defined simple type
     * @param compiler the schema compiler
     * @return true if the construction of the working type succeeds
     * @throws SchemaException
     */

    private boolean makeWorkingType(SchemaCompiler compiler) throws SchemaException {

        // Several errors in this method set INVALID without returning. Checking continues so that
        // all problems are reported, and the status is checked once at the end.
        if (getDerivationMethod() == DERIVATION_LIST) {
            boolean badItemType = false;
            // If a forbidden facet is found, the item type checks are skipped and the list is
            // built with the 575 placeholder item.
            boolean b = checkFacetsForListType(compiler);
            if (b) {
                SimpleType itemType = (SimpleType)itemTypeReference.getTarget();
                if (!itemType.allowsDerivation(DERIVATION_LIST)) {
                    badItemType = true;
                    compiler.error(
                            "The item type of the list type " + getDescription() + " disallows derivation by list", this);
                }
                if (itemType instanceof ListType) {
                    badItemType = true;
                    compiler.error(
                            "The item type of the list type " + getDescription() + " is itself a list type", this);
                }
                // These are identity checks against the built-in singletons, so only those exact
                // objects are rejected.
                if (itemType == BuiltInAtomicType.ANY_ATOMIC || itemType == AnySimpleType.getInstance()) {
                    badItemType = true;
                    compiler.error("The item type of the list type " + getDescription() +
                            " must not be xs:anySimpleType or xs:anyAtomicType", this);
                }
            } else {
                badItemType = true;
            }
            // The list is built whether or not the item type is acceptable, so workingType is
            // never null after this branch.
            UserListType list = makeListType();
            workingType = list;
            if (badItemType) {
                list.setItemTypeReference(new TypeReference(
                        575, getConfiguration(), this));
                return false;
            } else {
                list.setItemTypeReference(itemTypeReference);
            }
        } else if (getDerivationMethod() == DERIVATION_UNION) {
            // A union derivation with no addMemberType calls gets an empty list here, so the error
            // below is raised instead of a NullPointerException.
            if (members == null) {
                members = new ArrayList<>();
            }
            // An empty union is reported, and one member made from fingerprint 575 is added so the
            // loop and the union construction have a member to work on.
            if (members.isEmpty()) {
                compiler.error("The union type " + getDescription() + " has no members", this);
                setFixupStatus(SchemaValidationStatus.INVALID);
                members.add(new TypeReference(
                        575, getConfiguration(), this));
            }
            for (TypeReference member : members) {
                SimpleType mem = (SimpleType)member.getTarget();
                // A member that forbids union derivation is reported and retargeted to ErrorType,
                // and the loop goes on to check the other members.
                if (!mem.allowsDerivation(DERIVATION_UNION)) {
                    compiler.error("The member type " + mem.getDescription() +
                            " of the type " + getDescription() + " disallows derivation by union", this);
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    member.setTarget(ErrorType.getInstance());
                }
            }
            // A facet error marks the type INVALID, but the union is still built and set as the
            // working type.
            boolean b = checkFacetsForUnionType(compiler);
            if (!b) {
                setFixupStatus(SchemaValidationStatus.INVALID);
            }
            UserUnionType union = makeUnionType();
            union.setMemberTypeReferences(members);
            workingType = union;
        } else {  // derivation by restriction
            // Restriction is the default for any derivation method other than list or union.
            SchemaType base = getBaseType();
            // A base that forbids restriction is reported, but the working type is still built so
            // that later checks run.
            if (!base.allowsDerivation(DERIVATION_RESTRICTION)) {
                compiler.error("The base type of the type " + getDescription() +
                        " disallows derivation by restriction", this);
                setFixupStatus(SchemaValidationStatus.INVALID);
            }
            // A base that is still a definition is replaced by its working type. If that type is
            // not built yet and the base is not INVALID, it is built now. If the base is INVALID,
            // this type is marked INVALID and the definition object stays as the base.
            if (base instanceof SimpleTypeDefinition) {
                // Can happen if the base type is a simpleType, as distinct from a built-in type
                if (((SimpleTypeDefinition)base).workingType != null) {
                    base = ((SimpleTypeDefinition)base).workingType;
                } else if (((SimpleType)base).getValidationStatus() != SchemaValidationStatus.INVALID &&
                        ((SimpleTypeDefinition)base).getFixupStatus() != SchemaValidationStatus.INVALID) {
                    ((SimpleTypeDefinition)base).makeWorkingType(compiler);
                    base = ((SimpleTypeDefinition)base).workingType;
                } else {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                }
            }

            // 573: xs:anySimpleType
            if (base != null && base.getFingerprint() == 573 && !getTypeName().hasURI(
                    NamespaceUri.SCHEMA)) {
                    compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    setBaseTypeReference(new TypeReference(
                            BuiltInAtomicType.STRING.getFingerprint(), getConfiguration(), this));
            }

            // 632: xs:anyAtomicType
            if (base != null && base.getFingerprint() == 632 && !getTypeName().hasURI(
                    NamespaceUri.SCHEMA)) {
                    compiler.error("A simple type cannot be derived by restricting xs:anyAtomicType", this);
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    setBaseTypeReference(new TypeReference(
                            BuiltInAtomicType.STRING.getFingerprint(), getConfiguration(), this));
            }

            // Each local facet is checked against the base. On an error the facets are cleared, so
            // the working type built below has none.
            if (base instanceof SimpleType) {
                try {
                    checkFacetsForRestrictedType((SimpleType)base, compiler);
                } catch (SchemaException | ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    setFacetList(Collections.emptyList());
                }


                // A list base makes this a list. The item type comes from a user list base
                // together with its separator, or otherwise from the built-in list type's item
                // type fingerprint.
                if (base instanceof ListType || ((SimpleType)base).isListType()) {
                    boolean b = checkFacetsForListType(compiler);
                    if (!b) {
                        setFixupStatus(SchemaValidationStatus.INVALID);
                    }
                    UserListType list = makeListType();
                    if (base instanceof UserListType) {
                        list.setItemTypeReference(((UserListType)base).getItemTypeReference());
                        list.inheritSeparator((UserListType)base);
                    } else {
                        assert base instanceof ListType;
                        list.setItemTypeReference(new TypeReference(
                                ((ListType)base).getItemType().getFingerprint(), compiler.getConfiguration(), this));
                    }
                    workingType = list;
                } else if (base instanceof UserUnionType || ((SimpleType)base).isUnionType()) {
                    boolean b = checkFacetsForUnionType(compiler);
                    if (!b) {
                        setFixupStatus(SchemaValidationStatus.INVALID);
                    }
                    UserUnionType union = makeUnionType();
                    if (base instanceof UserUnionType) {
                        union.setMemberTypeReferences(((UserUnionType)base).getMemberTypeReferences());
                    } else if (base instanceof SimpleTypeDefinition) {
                        union.setMemberTypeReferences(((SimpleTypeDefinition)base).members);
                    }
                    workingType = union;
                }
            }

            // Reached when the base is neither a list nor a union, or is not a simple type. The
            // result is an atomic type that copies this definition's name, facets and location.
            if (workingType == null) {
                UserAtomicType atomic = new UserAtomicType(getConfiguration());
                atomic.setBaseTypeReference(getBaseTypeReference());
                atomic.setDerivationMethod(getDerivationMethod());
                atomic.setTypeName(getTypeName(), getFingerprint());
                atomic.setFacetList(getLocalFacetList());
                // Called after setFacetList so that the copied facets are converted on the new
                // type.
                atomic.convertFacetValues();
                atomic.setFinalProhibitions(finalProhibitions);
                atomic.setSystemId(getSystemId());
                atomic.setLineNumber(getLineNumber());
                atomic.setGeneratedId(getGeneratedId());
                atomic.setContainingDeclaration(
                        getContainingDeclarationName(), containingDeclarationIsElement());
                atomic.setExtendedTypes(extendedTypes);
                atomic.setRedefinitionLevel(getRedefinitionLevel());
                atomic.setSchemaDocumentURI(getSchemaDocumentURI());
                this.workingType = atomic;
            }
        }

        // These steps run for every variety, including the list built with a bad item type.
        workingType.mergeEnumerationFacets(compiler);
        workingType.getExtendedFacetList();  // called for its side effects
        workingType.setContextComponent(getContextComponent());
        // Fails if the built type is invalid or if any earlier step in this method set INVALID
        // without returning.
        if (workingType.getValidationStatus() == SchemaValidationStatus.INVALID ||
                getFixupStatus() == SchemaValidationStatus.INVALID) {
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        } else {
            setFixupStatus(SchemaValidationStatus.VALIDATED);
            // A type without a name cannot be found by name, so it is registered with the super
            // schema as an anonymous type.
            if (getName() == null) {
                getConfiguration().getSuperSchema().addAnonymousType(workingType);
            }
            return true;
        }
    }

    /**
     * Copies the same metadata as makeListType. The caller sets the member references afterwards.
     */
    private UserUnionType makeUnionType() throws SchemaException {
        UserUnionType union = new UserUnionType(getConfiguration());
        union.setBaseTypeReference(getBaseTypeReference());
        union.setDerivationMethod(getDerivationMethod());
        union.setTypeName(getTypeName(), getFingerprint());
        union.setFacetList(getLocalFacetList());
        union.convertFacetValues();
        union.setFinalProhibitions(finalProhibitions);
        union.setSystemId(getSystemId());
        union.setLineNumber(getLineNumber());
        union.setGeneratedId(getGeneratedId());
        union.setContainingDeclaration(
                getContainingDeclarationName(), containingDeclarationIsElement());
        union.setExtendedTypes(extendedTypes);
        union.setRedefinitionLevel(getRedefinitionLevel());
        union.setSchemaDocumentURI(getSchemaDocumentURI());
        return union;
    }

    /**
     * Copies the name, facets, location and derivation details, plus the token separator. The
     * caller must set the item type reference afterwards.
     */
    private UserListType makeListType() throws SchemaException {
        UserListType list = new UserListType(getConfiguration());
        list.setBaseTypeReference(getBaseTypeReference());
        list.setDerivationMethod(getDerivationMethod());
        list.setTypeName(getTypeName(), getFingerprint());
        list.setFacetList(getLocalFacetList());
        list.convertFacetValues();
        list.setFinalProhibitions(finalProhibitions);
        list.setSystemId(getSystemId());
        list.setLineNumber(getLineNumber());
        list.setGeneratedId(getGeneratedId());
        list.setContainingDeclaration(
                getContainingDeclarationName(), containingDeclarationIsElement());
        list.setExtendedTypes(extendedTypes);
        list.setRedefinitionLevel(getRedefinitionLevel());
        list.setSchemaDocumentURI(getSchemaDocumentURI());
        list.setTokenSeparator(tokenSeparator);
        return list;
    }

    /**
     * Check that the facets on a list type are valid.
     *
     * @param compiler which schema compiler
     * @return true if validation succeeds
     * @throws SchemaException if definitive validation error detected.
     */

    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        // Only range and digit facets are rejected, and the first one found stops the check.
        // Matching uses exact class equality, so a subclass of these facets passes. The message
        // prints the Class object, for example "class ...MaxExclusiveFacet".
        List<Facet> facets = getLocalFacetList();
        for (Facet facet : facets) {
            Class name = facet.getClass();
            if (name.equals(MaxExclusiveFacet.class) ||
                    (name.equals(MaxInclusiveFacet.class)) ||
                    (name.equals(MinExclusiveFacet.class)) ||
                    (name.equals(MinInclusiveFacet.class)) ||
                    (name.equals(TotalDigitsFacet.class)) ||
                    (name.equals(FractionDigitsFacet.class))) {
                compiler.error("The " + name + " facet is not allowed on the list type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check that the facets on a union type are valid.
     *
     * @param compiler which schema compiler
     * @return true if validation succeeds
     * @throws SchemaException if definitive validation error detected.
     */

    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        // Only pattern, enumeration and assertion facets are allowed, again by exact class
        // equality, so a subclass of those three is rejected. The first bad facet ends the check.
        List<Facet> facets = getLocalFacetList();
        for (Facet facet : facets) {
            Class facetClass = facet.getClass();
            if (!facetClass.equals(PatternFacet.class) &&
                !facetClass.equals(EnumerationFacet.class) &&
                !facetClass.equals(AssertionFacet.class)) {
                compiler.error("The " + facet.getName() + " facet is not allowed on the union type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    private void checkFacetsForRestrictedType(SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Each facet checks itself against the base. The first exception ends the loop and reaches
        // the catch block in makeWorkingType.
        List<Facet> facets = getLocalFacetList();
        for (Facet facet : facets) {
            facet.checkFacetRestriction(this, base, compiler);
        }
    }

    /**
     * Validate this schema component
     *
     * @param compiler the schema compiler
     * @return true if validation succeeds, false if there are definitive schema errors.
     * @throws net.sf.saxon.type.SchemaException if a fatal error occurs
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Without a working type this reports failure and does not throw.
        if (workingType != null) {
            return workingType.validate(compiler);
        }
        return false;
    }

    @Override
    public AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        // Typed values come only from the working type, and calling this before fixup has built it
        // throws.
        if (workingType != null) {
            return workingType.getTypedValue(value, resolver, rules);
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    @Override
    public boolean isBuiltInType() {
        // Fixed at false, whatever the working type is.
        return false;
    }

    @Override
    public boolean isNamespaceSensitive() {
        // Always throws, even after a working type has been built.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Check whether a given input string is valid according to this SimpleType
     *
     * @param value      the input string to be checked
     * @param nsResolver a namespace resolver used to resolve any namespace prefixes appearing
     *                   in the content of the string. May be null if the namespace prefixes have already
     *                   been expanded, or if it is known that they will not be needed.
     * @return null if validation is successful, or a validation failure if validation fails
     */

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        // There are three cases: delegate to the working type; return a failure if the definition
        // is marked INVALID; otherwise throw, because fixup has not run.
        if (workingType != null) {
            return workingType.validateContent(value, nsResolver, rules);
        } else if (getValidationStatus() == SchemaValidationStatus.INVALID) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Serialization writes the working type, so the result describes the concrete list, union
        // or atomic type.
        if (workingType != null) {
            workingType.serialize(serializer);
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) {
        // Always throws; serialization goes through the working type's own serialize.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    private String getUnresolvedMessage() {
        // The message combines toString, the description, the fingerprint and the Clark name from
        // the name pool, to identify which definition was used too early.
        return "SimpleTypeDefinition " + this + " should have been resolved by now (" + getDescription() + ") #" + getFingerprint() +
                ": " +
                getNamePool().getClarkName(getFingerprint());
    }

}
