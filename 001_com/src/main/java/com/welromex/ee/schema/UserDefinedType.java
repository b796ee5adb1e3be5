package com.welromex.ee.schema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.om.DocumentKey;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * This abstract class provides a basis for a user-defined type definition in the schema
 * tree
 */

public abstract class UserDefinedType extends SchemaStructure
        implements UserSchemaComponent, SchemaType {

    /**
     * This field defines switches to disallow certain derivations of this type
     */
    protected int finalProhibitions = 0;

    /**
     * The base type (before applying restriction or extension). May be null, in which
     * case the base type is taken as anySimpleType or anyType
     */

    private TypeReference baseTypeReference;

    /**
     * The name of the element or attribute declaration containing this anonymous type
     */

    private StructuredQName containingDeclarationName;

    /**
     * A flag indicating that the containing declaration is an element (otherwise attribute)
     */

    private boolean containingDeclarationIsElementNode = true;

    /**
     * The derivation method used to derive this type (extension, restriction,
     * list, union), as an integer code; defaults to restriction
     */

    private int derivation = SchemaType.DERIVATION_RESTRICTION;

    /**
     * The fingerprint of the type name
     */

    private int fingerprint = -1;

    /**
     * The name of the type definition
     */

    private StructuredQName qName = null;

    protected Set<UserComplexType> extendedTypes;

    /**
     * Get the local part of the type name
     *
     * @return the local name of the type (for example "decimal")
     */

    @Override
    public String getName() {
        // Needs a type name. getTypeName returns null before setTypeName is called, and this line
        // then throws NullPointerException.
        return getTypeName().getLocalPart();
    }

    /**
     * Get the target namespace of the type name
     *
     * @return the URI of the namespace
     */

    @Override
    public NamespaceUri getTargetNamespace() {
        // Like getName, this throws NullPointerException when no type name has been set.
        return getTypeName().getNamespaceUri();
    }

    /**
     * Get the fingerprint. The fingerprint of a user-defined type is the
     * fingerprint of the type name, allocated from a namepool. A fingerprint
     * of -1 indicates that no name has been allocated.
     *
     * @return the fingerprint of the type name
     */

    @Override
    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the type name (the QName of the type)
     *
     * @return the name of this type as a QName, or null if no name has been set
     */

    /*@Nullable*/
    public StructuredQName getTypeName() {
        return qName;
    }

    /**
     * Get the name of this type as a StructuredQName
     *
     * @return the name of the type
     */

    @Override
    public StructuredQName getStructuredQName() {
        return qName;
    }

    /**
     * Get the name of this type as an EQName. This method will always return null.
     */

    @Override
    public String getEQName() {
        return null;
    }

    /**
     * Test whether this is an anonymous type
     *
     * @return true if this is an anonymous type (that is, if it has no fingerprint or its
     * name is in the anonymous namespace)
     */

    @Override
    public boolean isAnonymousType() {
        // An unnamed type has fingerprint -1 and counts as anonymous without the name being read.
        // A named type counts as anonymous when its name is in the anonymous namespace.
        return fingerprint == -1 ||
                getTargetNamespace().equals(NamespaceUri.ANONYMOUS);
    }

    /**
     * Set the name of the type.
     *
     * @param name the name of the type
     * @param fp   the fingerprint of the required name, allocated from the name pool
     */

    public void setTypeName(StructuredQName name, int fp) {
        // Name and fingerprint are set together. isAnonymousType reads the fingerprint while
        // getName and getDescription read the name, so both should describe the same name.
        qName = name;
        fingerprint = fp;
    }

    /**
     * Get the reference to the base type. Returns null if the base type name is implicit
     *
     * @return Returns the reference to the base type.
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the name of the base type of this type.
     *
     * @return the fingerprint of the base type name, or -1 if there is no base type reference.
     */

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getTargetFingerprint();
        } else {
            // -1 follows the fingerprint convention for "no name"; here it means the base type is
            // implicit.
            return -1;
        }
    }

    /**
     * Get the display name of this component, suitable for use in
     * user diagnostics
     *
     * @return the display name of the type name
     */

    @Override
    public String getDisplayName() {
        // Throws NullPointerException when no type name has been set.
        return getTypeName().getDisplayName();
    }

    /**
     * Determine whether this is a complex type
     *
     * @return true if this is a complex type, false if it is a simple type
     */

    @Override
    public final boolean isComplexType() {
        // Final, so subclasses decide the kind through isSimpleType alone and the two answers
        // cannot disagree.
        return !isSimpleType();
    }

    /**
     * Get the block property of this type
     *
     * @return always 0
     */

    @Override
    public int getBlock() {
        return 0;
    }

    /**
     * Get the name pool of the configuration
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the base type of this type. If no base type reference has been set, this is
     * anySimpleType for a simple type and anyType for a complex type.
     *
     * @return the base type
     */

    @Override
    public SchemaType getBaseType() {
        // With no reference the default base depends on isSimpleType: anySimpleType for simple
        // types, anyType otherwise.
        if (baseTypeReference == null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        } else {
            try {
                return (SchemaType) baseTypeReference.getTarget();
            } catch (MissingComponentException err) {
                // An unresolved reference surfaces as an unchecked IllegalStateException wrapping
                // the MissingComponentException, so callers of getBaseType need not handle the
                // checked exception.
                throw new IllegalStateException(err);
            }
        }
    }

    /**
     * Set the base type of this type.
     *
     * @param baseType the entity that identifies the base type
     */

    public void setBaseTypeReference(TypeReference baseType) {
        this.baseTypeReference = baseType;
    }

    /**
     * Get the derivation method used to derive this type from its base type
     *
     * @return the integer code of the derivation method
     */

    @Override
    public int getDerivationMethod() {
        return derivation;
    }

    /**
     * Get the set of prohibited derivation methods (the `final` property).
     *
     * @return an integer value containing bits set for each prohibited derivation method
     */

    @Override
    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    /**
     * Determine whether this type allows a particular kind of derivation
     *
     * @param derivation the integer code of the derivation method
     * @return true if the type allows this kind of derivation
     */

    @Override
    public boolean allowsDerivation(int derivation) {
        // The derivation codes are single bits (restriction 1, extension 2, union 4, list 8), so a
        // derivation is allowed only when its bit is clear. With finalProhibitions = 3,
        // restriction and extension are blocked while union passes, since 3 & 4 == 0.
        return ((finalProhibitions & derivation) == 0);
    }

    /**
     * Set the derivation method of this type.
     *
     * @param method The derivation method as a string, one of the values
     *               "restriction", "extension", "union", "list".
     * @throws SchemaException if the method name is invalid
     */

    public void setDerivationMethodName(String method) throws SchemaException {
        // These codes must stay distinct powers of two because allowsDerivation and
        // getFinalProhibitions treat them as bit masks. Any other string, including a different
        // case, throws SchemaException and leaves the previous code unchanged.
        switch (method) {
            case "restriction":
                derivation = SchemaType.DERIVATION_RESTRICTION;
                break;
            case "union":
                derivation = SchemaType.DERIVATION_UNION;
                break;
            case "list":
                derivation = SchemaType.DERIVATION_LIST;
                break;
            case "extension":
                derivation = SchemaType.DERIVATION_EXTENSION;
                break;
            default:
                throw new SchemaException("Unknown derivation method: " + method);
        }
    }

    /**
     * Set the derivation method of this type.
     *
     * @param method The derivation method as an integer code
     */

    public void setDerivationMethod(int method) {
        this.derivation = method;
    }

    /**
     * Set the bit-significant integer defining the set of forbidden derivation methods (the "final" property)
     *
     * @param finalValue a set of bit-significant flags indicating which values of "final" have been set
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }


    /**
     * Check that this type is validly derived from a given type
     *
     * @param type  the type from which this type is supposed to be derived
     * @param block the derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */

    @Override
    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        // Usable only when this object is a ComplexType; on any other subclass the cast throws
        // ClassCastException.
        UserComplexType.checkTypeDerivation((ComplexType) this, type, block);
    }

    /**
     * Set the name and code of the global element or attribute declaration within which this
     * anonymous type is defined. This information is used for providing helpful
     * diagnostic messages.
     *
     * @param declarationName the name of the declaration
     * @param isElement       true if the declaration is of an element
     */

    public void setContainingDeclaration(StructuredQName declarationName, boolean isElement) {
        containingDeclarationName = declarationName;
        containingDeclarationIsElementNode = isElement;
    }

    /**
     * Get a description of this type for use in error messages; if it is named, this is the EQName of the type
     *
     * @return a description of this type.
     */

    @Override
    public String getDescription() {
        int fp = getFingerprint();
        NamePool pool = getNamePool();
        // Anonymous types are described by where they occur rather than by name. The containing
        // declaration wins, then the source location. For a system ID "file:/x/schemas/order.xsd"
        // and line 40 this gives "at order.xsd#40". With no slash the whole system ID is used.
        if (fp == -1 || getTypeName().hasURI(NamespaceUri.ANONYMOUS)) {
            if (containingDeclarationName != null) {
                return "of " + (containingDeclarationIsElementNode ? "element " : "attribute ") + containingDeclarationName.getDisplayName();
            }
            String sysId = getSystemId();
            if (sysId == null) {
                return pool.getEQName(fp);
            } else {
                int lastSlash = sysId.lastIndexOf('/');
                String module = lastSlash < 0 ? sysId : sysId.substring(lastSlash + 1);
                return "at " + module + "#" + getLineNumber();
            }
        } else {
            return getTypeName().getEQName();
        }
    }

    /**
     * Return a string representation of the type: "ComplexType " or "SimpleType "
     * followed by the description of the type.
     *
     * @return a string identifying the type
     */

    @Override
    public String toString() {
        return (isComplexType() ? "ComplexType " : "SimpleType ") + getDescription();
    }

    /**
     * Get the name of the containing element or attribute declaration, if set.
     *
     * @return the name of the containing declaration, or null
     */

    /*@Nullable*/
    public StructuredQName getContainingDeclarationName() {
        return containingDeclarationName;
    }

    /**
     * Ask whether the containing declaration is an element declaration
     *
     * @return true if the containing declaration is an element declaration
     */

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElementNode;
    }

    /**
     * Determine whether two SchemaType objects represent the same type definition.
     *
     * @param other the other type
     * @return true if the two objects represent the same type: the same object, or
     * the same fingerprint (and, for user-defined types, the same location)
     */
    @Override
    public boolean isSameType(SchemaType other) {
        if (this == other) {
            return true;
        }
        if (other instanceof UserDefinedType) {
            UserDefinedType so = (UserDefinedType) other;
            // Two user-defined types match only when both fingerprint and location agree. Two
            // anonymous types that share fingerprint -1 are therefore told apart by where they
            // were declared.
            return this.getFingerprint() == other.getFingerprint() &&
                    this.hasSameLocation(so);
        } else {
            // comparison with built-in types: can be true only if the fingerprints match.
            return this.getFingerprint() == other.getFingerprint();
        }
    }

    /**
     * Compare two URI values, directly or after normalization.
     *
     * @param doc1 the first URI
     * @param doc2 the second URI
     * @return true if the URIs are equal; false if either is null
     */
    public static boolean isSameURI(String doc1, String doc2) {
        // A null on either side gives false, even when both are null. The plain comparison comes
        // first so that normalization runs only when the strings differ.
        if (doc1 == null || doc2 == null) {
            return false;
        } else if (doc1.equals(doc2)) {
            return true;
        } else {
            doc1 = DocumentKey.normalizeURI(doc1);
            doc2 = DocumentKey.normalizeURI(doc2);
            return doc1.equals(doc2);
        }
    }

    /**
     * Register a type as extending this type
     */

    protected void registerExtensionType(UserComplexType derived) {
        if (extendedTypes == null) {
            // Created on first registration only. Being a HashSet, registering the same derived
            // type twice keeps one entry.
            extendedTypes = new HashSet<>(5);
        }
        extendedTypes.add(derived);
    }

    /**
     * Get types that extend this type
     */

    public Set<UserComplexType> getExtensionTypes() {
        if (extendedTypes == null) {
            // The shared empty set is immutable, so callers must not add to the result before any
            // type has been registered.
            return Collections.emptySet();
        }
        // The live set is returned, so later registrations are visible through it and changes made
        // by the caller affect this type.
        return extendedTypes;
    }

    public void setExtendedTypes(Set<UserComplexType> types) {
        // Replaces the set outright. Passing null makes getExtensionTypes return the empty set
        // again.
        extendedTypes = types;
    }


}
