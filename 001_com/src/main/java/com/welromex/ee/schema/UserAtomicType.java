package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.ValidationContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * This class defines a user-defined atomic type.
 */
public class UserAtomicType extends UserSimpleType implements AtomicType {

    // Is the namespace sensitive or not?
    private Optional<Boolean> namespaceSensitive = Optional.empty();

    /**
     * Built lazily by getStringConverter and cached unless validation parameters are present.
     */
    private StringConverter stringConverter;

    /**
     * Each set lists the facet classes permitted for one family of primitive types; validate()
     * picks one. Membership is tested by exact class, so a subclass of a listed facet is rejected
     * unless it is added itself.
     */
    private static final Set<Class<? extends Facet>> STRING_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> BOOLEAN_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> ORDERED_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> CALENDAR_FACETS = newFacetSet();
    private static final Set<Class<? extends Facet>> DECIMAL_FACETS = newFacetSet();

    /**
     * A capacity of 16 holds the largest set (twelve entries) without rehashing.
     */
    private static Set<Class<? extends Facet>> newFacetSet() {
        return new HashSet<>(16);
    }

    static {
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        // Both EnumerationFacet and EnumerationFacetSet are listed because the check compares
        // exact classes.
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);

        BOOLEAN_FACETS.add(PatternFacet.class);
        BOOLEAN_FACETS.add(WhitespaceFacet.class);
        BOOLEAN_FACETS.add(AssertionFacet.class);
        BOOLEAN_FACETS.add(PreprocessFacet.class);

        ORDERED_FACETS.add(PatternFacet.class);
        ORDERED_FACETS.add(EnumerationFacet.class);
        ORDERED_FACETS.add(EnumerationFacetSet.class);
        ORDERED_FACETS.add(WhitespaceFacet.class);
        ORDERED_FACETS.add(MinInclusiveFacet.class);
        ORDERED_FACETS.add(MaxInclusiveFacet.class);
        ORDERED_FACETS.add(MinExclusiveFacet.class);
        ORDERED_FACETS.add(MaxExclusiveFacet.class);
        ORDERED_FACETS.add(AssertionFacet.class);
        ORDERED_FACETS.add(PreprocessFacet.class);

        CALENDAR_FACETS.add(PatternFacet.class);
        CALENDAR_FACETS.add(EnumerationFacet.class);
        CALENDAR_FACETS.add(EnumerationFacetSet.class);
        CALENDAR_FACETS.add(WhitespaceFacet.class);
        CALENDAR_FACETS.add(MinInclusiveFacet.class);
        CALENDAR_FACETS.add(MaxInclusiveFacet.class);
        CALENDAR_FACETS.add(MinExclusiveFacet.class);
        CALENDAR_FACETS.add(MaxExclusiveFacet.class);
        CALENDAR_FACETS.add(ExplicitTimezoneFacet.class);
        CALENDAR_FACETS.add(AssertionFacet.class);
        CALENDAR_FACETS.add(PreprocessFacet.class);

        DECIMAL_FACETS.add(TotalDigitsFacet.class);
        DECIMAL_FACETS.add(FractionDigitsFacet.class);
        DECIMAL_FACETS.add(PatternFacet.class);
        DECIMAL_FACETS.add(EnumerationFacet.class);
        DECIMAL_FACETS.add(EnumerationFacetSet.class);
        DECIMAL_FACETS.add(WhitespaceFacet.class);
        DECIMAL_FACETS.add(MinInclusiveFacet.class);
        DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        DECIMAL_FACETS.add(MinExclusiveFacet.class);
        DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        DECIMAL_FACETS.add(AssertionFacet.class);
        DECIMAL_FACETS.add(PreprocessFacet.class);

    }

    /**
     * Construct a simple type definition
     * @param config the Configuration
     */

    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    @Override
    public boolean isAtomicType() {
        return true;
    }

    /**
     * Determine whether this type is a plain type (atomic type, list type, or union
     * type whose component types are all plain types)
     *
     * @return true
     */

    @Override
    public boolean isPlainType() {
        return true;
    }

    /**
     * Determine whether this type is an ID type
     *
     * @return true if this SchemaType is an ID type
     */
    @Override
    public boolean isIdType() {
        // ID-ness comes from the built-in base type, while IDREF-ness below is asked of the
        // immediate base type.
        return getBuiltInBaseType().isIdType();
    }

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        return getBaseType().isIdRefType();
    }

    /**
     * Determine whether this type is a built-in type or a user-defined type
     */
    @Override
    public boolean isBuiltInType() {
        return false;
    }

    @Override
    public String getBasicAlphaCode() {
        return ((AtomicType) getBuiltInBaseType()).getBasicAlphaCode();
    }

    @Override
    public boolean isPrimitiveType() {
        return false;
    }

    @Override
    public UType getUType() {
        return getPrimitiveItemType().getUType();
    }

    @Override
    public boolean isOrdered(boolean optimistic) {
        // The optimistic flag is passed on to the primitive type.
        return getPrimitiveItemType().isOrdered(optimistic);
    }

    /**
     * Return true if this SchemaType is an Abstract Type.  This is an optional property defined in XSD Schema 1.1.
     */

    @Override
    public boolean isAbstract() {
        return false;
    }

    @Override
    public StringConverter getStringConverter(ConversionRules rules) {
        if (stringConverter == null) {
            StringConverter sc;
            AtomicType prim = getPrimitiveItemType();
            // 513 is the fingerprint of xs:string
            if (prim.getFingerprint() == 513) {
                // An immediate restriction of xs:string uses the plain subtype converter. Deeper
                // string derivations use the derived-subtype converter.
                if (getBuiltInBaseType() == BuiltInAtomicType.STRING) {
                    sc = new StringConverter.StringToStringSubtype(rules, this);
                } else {
                    sc = new StringConverter.StringToDerivedStringSubtype(rules, this);
                }
            } else {
                // Non-string types are parsed as their primitive type first. The result is then
                // down-cast to this type, which applies this type's restrictions.
                StringConverter first = getPrimitiveItemType().getStringConverter(rules);
                Converter.DownCastingConverter second = new Converter.DownCastingConverter(this, rules);
                sc = new StringConverter.StringToNonStringDerivedType(first, second);
            }
            if (rules instanceof ValidationContext && ((ValidationContext) rules).hasValidationParams()) {
                   // no caching in the presence of externally supplied enumerations or assertions, because they change
                   // the result of the conversion at run-time.
                return sc;
            } else {
                stringConverter = sc;
            }
        }
        return stringConverter;
    }


    /**
     * Validate this type
     *
     * @param compiler the Compiler object
     * @return false is the type is invalid
     * @throws net.sf.saxon.type.SchemaException if error found
     */
    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // If the inherited validation fails, the facet check below is skipped.
        if (!super.validate(compiler)) {
            return false;
        }

        // Undo deferred inlining of simple type definitions
        if (getBaseType() instanceof SimpleTypeDefinition) {
            SimpleType st1 = ((SimpleTypeDefinition) getBaseType()).getWorkingType();
            // This is done before getPrimitiveItemType below, which reads the base type.
            getBaseTypeReference().setTarget(st1);
        }

        // Check that the facets make sense on this kind of type
        AtomicType prim = getPrimitiveItemType();
        // For a primitive fingerprint not listed below, this stays null and any facet at all is
        // rejected.
        Set<Class<? extends Facet>> allowed = null;

        // select the permitted facets according to the fingerprint of the primitive type
        switch (prim.getFingerprint()) {
            case 513:
            case 527:
            case 528:
            case 529:
            case 530:
            case 531:
                allowed = STRING_FACETS;
                break;

            case 514:
                allowed = BOOLEAN_FACETS;
                break;

            case 515:
            case 533:
                allowed = DECIMAL_FACETS;
                break;

            case 516:
            case 517:
            case 518:
            case 633:
            case 634:
                allowed = ORDERED_FACETS;
                break;

            case 519:
            case 520:
            case 521:
            case 522:
            case 523:
            case 524:
            case 525:
            case 526:
                allowed = CALENDAR_FACETS;
                break;

            default:
                allowed = null;
        }

        // Only the first inapplicable facet is reported; validation stops there.
        for (Facet fac : getExtendedFacetList()) {
            if (allowed != null && allowed.contains(fac.getClass())) {
                continue;
            }
            compiler.error("The " + fac.getName() +
                                     " facet is not applicable to types derived from " +
                                     prim.getDisplayName(), this);
            return false;
        }
        return true;
    }

    /**
     * Determine whether an item is an instance of this type
     *
     * @param item the item being tested
     * @param th the type hierarchy
     * @return true if the item is an atomic value whose type is this type or a subtype of it
     */
    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        // Only atomic values can match. Nodes never match, whatever their type annotation.
        return item instanceof AtomicValue &&
                Type.isSubType(((AtomicValue) item).getItemType(), this);
    }

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver,
                                             ConversionRules rules) {
        StringConverter converter = getStringConverter(rules);
        if (isNamespaceSensitive()) {
            // Namespace-sensitive content cannot be checked without a resolver, so this throws
            // rather than returning a ValidationFailure.
            if (nsResolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            // The converter returned by setNamespaceResolver is the one used for validation.
            converter = (StringConverter)converter.setNamespaceResolver(nsResolver);
        }
        return converter.validate(value);
    }

    @Override
    public AtomicValue getTypedValue(UnicodeString value, NamespaceResolver resolver,
                                     ConversionRules rules) throws ValidationException {
        StringConverter converter = getStringConverter(rules);
        assert(converter != null);
        if (isNamespaceSensitive()) {
            // Unlike validateContent, the resolver is passed on here without a null check.
            converter = (StringConverter)converter.setNamespaceResolver(resolver);
        }
        return converter.convertString(value).asAtomic();
    }

    /**
     * Get the primitive type in the applicable type hierarchy. The primitive
     * type of a type is the most specific built-in type in the type's type
     * hierarchy that is a supertype of the given type. For example, the primitive
     * type of xs:positiveInteger is xs:decimal. The primitive type of an anonymous
     * type is the primitive type of its base type. The result is a AtomicType.
     *
     * @return the item type object representing the primitive type
     */
    @Override
    public AtomicType getPrimitiveItemType() {
        try {
            // The cast fails when the base type is not an ItemType. The catch block then treats an
            // xs:anySimpleType base, or a primitive fingerprint, as making this type its own
            // primitive type.
            ItemType s = (ItemType) getBaseType();
            // If the base is not a plain type, this type counts as its own primitive.
            if (!s.isPlainType()) {
                return this;
            } else {
                return (AtomicType) s.getPrimitiveItemType();
            }
        } catch (ClassCastException err) {
            if (getBaseType() == AnySimpleType.getInstance()) {
                return this;
            } else if (Type.isPrimitiveAtomicType(getFingerprint())) {
                return this;
            }
            getConfiguration().getLogger().info("Internal failure on type " + getDescription());
            // Any other cast failure is logged with the type description and rethrown.
            throw err;
        }
    }

    /**
     * Get the primitive type in the applicable type hierarchy. The primitive
     * type of a type is the most specific built-in type in the type's type
     * hierarchy that is a supertype of the given type. For example, the primitive
     * type of xs:positiveInteger is xs:decimal. The primitive type of an anonymous
     * type is the primitive type of its base type.
     *
     * @return the fingerprint of the primitive type
     */
    @Override
    public int getPrimitiveType() {
        SchemaType s = getBaseType();
        // If the base is not atomic, this type's own fingerprint is returned.
        if (s.isAtomicType()) {
            return ((AtomicType) s).getPrimitiveType();
        } else {
            return getFingerprint();
        }
    }

    /**
     * Determine whether the type is namespace-sensitive (that is, the type is derived from xs:QName
     * or xs:NOTATION)
     *
     * @return true if the type is namespace-sensitive
     */
    @Override
    public boolean isNamespaceSensitive() {
        // The result is computed once and cached. A missing component during the walk returns true
        // without caching, so a later call walks again.
        if (!namespaceSensitive.isPresent()) {
            SimpleType base = this;
            int fp = base.getFingerprint();
            // This walks up the base types until a built-in fingerprint (1023 or below) is
            // reached. Complex base types are crossed through their simple content type.
            while (fp > 1023) {
                SchemaType b = base.getBaseType();
                if (b instanceof ComplexType) {
                    try {
                        base = ((ComplexType) b).getSimpleContentType();
                    } catch (MissingComponentException e) {
                        return true;
                    }
                } else {
                    base = (SimpleType) b;
                }
                fp = base.getFingerprint();
            }

            // 530 and 531 are the fingerprints of xs:QName and xs:NOTATION
            boolean sensitive = fp == 530 || fp == 531;
            namespaceSensitive = Optional.of(sensitive);
            return sensitive;
        } else {
            return namespaceSensitive.get();
        }
    }

    /**
     * Get the item type of the result of atomizing values of this type
     *
     * @return this type
     */
    @Override
    public AtomicType getAtomizedItemType() {
        return this;
    }

    /**
     * Determine whether values of this type are atomizable
     *
     * @return true unless it is known that these items will be elements with element-only
     *         content, in which case return false
     */
    @Override
    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    /**
     * Convert a string value to a string that is a permitted instance of this type (that is, one taken from
     * an enumeration if applicable)
     *
     * @param value the candidate object
     * @return the supplied object translated into an allowed value for this type. If the type has
     *         no enumeration facet, the supplied object is returned unchanged
     */
    public String getSharedInstance(String value) {
        // The enumeration facet is held as an EnumerationFacetSet, which maps the value to its
        // shared instance.
        EnumerationFacetSet facet = (EnumerationFacetSet) getFacet(EnumerationFacet.class);
        if (facet == null) {
            return value;
        } else {
            return facet.getSharedInstance(value);
        }
    }

    /**
     * Return the name of the type as a string, for use in error messages
     */

    @Override
    public String toString() {
        return getTypeName().getEQName();
    }

    /**
     * Return the name of the type as a string, for use in PathMaps, etc, and in export
     * files: for this class, return a QName
     *
     *
     * @return a name that identifies the type in export files
     */

    @Override
    public String toExportString() {
        if (isAnonymousType()) {
            // An anonymous type has no exportable name, so the nearest named ancestor type is
            // exported instead.
            return ((AtomicType) TypeHierarchy.getNearestNamedType(this)).toExportString();
        } else {
            return toString();
        }
    }

    /**
     * Return a hash code to support equals()
     */

    @Override
    public int hashCode() {
        // Types with the same fingerprint hash alike.
        return getFingerprint();
    }

    @Override
    public ValidationFailure validate(AtomicValue primValue, UnicodeString lexicalValue, ConversionRules rules) {
        BuiltInAtomicType base = (BuiltInAtomicType) getBuiltInBaseType();
        ValidationFailure vf = null;
        // A non-primitive built-in base applies its own rules first, and its failure is returned
        // before any facet is checked. A primitive base skips this step.
        if (!base.isPrimitiveType()) {
            vf = base.validate(primValue, lexicalValue, rules);
            if (vf != null) {
                return vf;
            }
        }
        return checkAgainstFacets(primValue, lexicalValue, getExtendedFacetList(), rules);
    }

    /**
     * Emit the variety of type. Used to output the variety="X" attribute of xsl:simpleType.
     * The variety must be one of the values "atomic", "union", or "list".
     *
     * @param out the schema emitter
     */
    @Override
    protected void serializeVariety(SchemaModelSerializer out) throws XPathException {
        out.emitAttribute("variety", "atomic");
        // The primitive type name is written with a leading "#".
        out.emitAttribute("primitiveType", "#" + getPrimitiveItemType().getName());
    }

    /**
     * Get the plain member types of this type
     *
     * @return a list containing only this type
     */
    @Override
    public List<? extends PlainType> getPlainMemberTypes() {
        // An atomic type is its own single plain member.
        return Collections.singletonList(this);
    }


}
