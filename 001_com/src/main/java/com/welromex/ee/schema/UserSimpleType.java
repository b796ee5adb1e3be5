package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined simple type as represented internally in the schema component model.
 * <p>This is an abstract class, with subclasses for the different varieties of simple type
 * (atomic, list, and union).</p>
 */


public abstract class UserSimpleType
    extends UserDefinedType
    implements SimpleType, UserSchemaComponent, SerializableSchemaComponent
{
    private List<Facet> facetList = new ArrayList<Facet>(10);
    private List<Facet> extendedFacetList;
    private SchemaComponent contextComponent; // the component within which an anonymous type is actually defined

    /**
     * Ask whether this type is a simple type (as distinct from a complex type)
     *
     * @return true (it is a simple type)
     */

    public final boolean isSimpleType() {
        return true;
    }

    /**
     * Ask if the simple type is an atomic type
     *
     * @return false: it is not an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether this is an ID type
     *
     * @return false: this is not an ID type
     */

    public boolean isIdType() throws MissingComponentException {
        return false;
    }

    /**
     * Ask whether this is an IDREF type
     *
     * @return false: this is not an IDREF type
     */

    public boolean isIdRefType() throws MissingComponentException {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * Get the component defining the context where an anonymous type is used
     * @return the component within which this anonymous type is locally defined. This will be
     * either an element declaration (or particle), an attribute declaration, or a named type (or one
     * of its components) within whose definition this type is defined.
     */

    public SchemaComponent getContextComponent() {
        return contextComponent;
    }

    public void setContextComponent(SchemaComponent context) {
        this.contextComponent = context;
    }
    /**
     * Get the list of facets defined locally, and those defined in the ancestor types from which this
     * type is derived
     *
     * @return the list of facets defined in this type
     */

    public List<Facet> getExtendedFacetList() {
        // Once computed, the extended list is kept. Later calls to addFacet or setFacetList do not
        // change what this method returns.
        if (extendedFacetList != null) {
            return extendedFacetList;
        }
        extendedFacetList = addInheritedFacets(facetList);
        return extendedFacetList;
    }

    
    /**
     * Local facets come first, so a local facet hides an inherited facet of the same name, and
     * getFacet finds it first. Pattern and assertion facets from every ancestor are kept as well,
     * because each level's patterns and assertions must all hold. If the base is not a
     * UserSimpleType, the local list object itself is returned, not a new list.
     */
    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            List<Facet> extendedFacetList = new ArrayList<Facet>(10);
            Set<String> facetsFound = new HashSet<String>();
            for (Facet facet : localFacets) {
                extendedFacetList.add(facet);
                facetsFound.add(facet.getName());
            }
            List<Facet> baseFacetList = ((UserSimpleType) baseType).getExtendedFacetList();
            for (Facet facet : baseFacetList) {
                if ((facet instanceof PatternFacet) || (facet instanceof AssertionFacet) ||
                        !facetsFound.contains(facet.getName())) {
                    extendedFacetList.add(facet);
                    facetsFound.add(facet.getName());
                }
            }
            return extendedFacetList;
        } else {
            return localFacets;
        }
    }

    /**
     * Get the EQName (Q{uri}local) of the type.
     *
     * @return the EQName
     */
    public String getEQName() {
        // In no namespace this gives "Q{}" followed by the local name.
        return "Q{" + getTargetNamespace() + "}" + getName();
    }
    
    /**
     * Add a facet to the list local to this type
     *
     * @param facet the facet to be added
     */

    public void addFacet(Facet facet) {
        facetList.add(facet);
    }

    /**
     * Enumeration facets are stored in a single EnumerationFacetSet. With subtypes restricted by enumeration,
     * these need to be
     * merged back into a single entity. Also merges pattern facets. Where pattern facets have been compounded,
     * the individual facets are not strictly retained in the type hierarchy.
     *
     * @param compiler the schema compiler
     */

    public void mergeEnumerationFacets(SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        boolean enumFound = false;
        EnumerationFacetSet efs = new EnumerationFacetSet();

        PatternFacet pf = null;
        // The conversion rules are copied before the notation set is attached, so the prepared
        // schema is not set on the configuration's own rules.
        ConversionRules rules = getConfiguration().getConversionRules();
        rules = rules.copy();
        rules.setNotationSet(compiler.getPreparedSchema());

        // The loop runs backwards because it removes entries by index as it goes; running forwards
        // would skip the element that slides into a removed slot. The first mergeable pattern met,
        // which is the last one in the list, is the one that absorbs the others as branches.
        for (int i=facetList.size()-1; i >= 0; i--) {
            if (facetList.get(i) instanceof EnumerationFacet) {
                EnumerationFacet e = (EnumerationFacet)facetList.get(i);
                AtomicSequence val;
                SchemaType base = getBaseType();
                if (base instanceof SimpleType) {
                    try {
                        val = e.getTypedValue((SimpleType) base, rules);
                    } catch (SchemaException se) {
                        compiler.error("Enumeration value does not match base type. " + se.getMessage(), this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return;
                    }
                } else {
                    val = new StringValue(e.getValue());
                }

                // Only single-item enumeration values are checked against the other facets;
                // multi-item values, as from a list type, skip this check. Enumeration, assertion
                // and whitespace facets are never applied to an enumeration value here.
                if (val.getLength() == 1) {
                    AtomicValue atom = val.head();
                    for (Facet facet : facetList) {
                        if (facet instanceof EnumerationFacet
                                || facet instanceof EnumerationFacetSet
                                || facet instanceof AssertionFacet
                                || facet instanceof WhitespaceFacet) {
                            continue;
                        }
                        // A contravened facet only produces warning SXSD1010; the enumeration
                        // value is still kept.
                        if (!facet.testAtomicValue(atom)) {
                            // A contravened facet is reported as a warning only
                            UnicodeString value = atom.getUnicodeStringValue();
                            String message = "Enumeration value " + Err.wrap(value, Err.VALUE)
                                    + " is not a valid instance of the type: it contravenes the "
                                    + facet.getName() + " facet";
                            String userMessage = facet.getMessage();
                            if (userMessage != null) {
                                message += ". " + userMessage;
                            }
                            compiler.warning(message, "SXSD1010", this);
                        }
                    }
                }
                // Both the typed value and the original lexical form are recorded in the set.
                efs.addEnumerationValue(val, e.getValue().toString());
                facetList.remove(i);
                enumFound = true;
            } else if (facetList.get(i) instanceof PatternFacet && !((PatternFacet) facetList.get(i)).isDoNotMerge()) {
                if (pf == null) {
                    pf = (PatternFacet) facetList.get(i);
                } else {
                    UnicodeString pat = facetList.get(i).getValue();
                    pf.addBranch(pat);
                    facetList.remove(i);
                }
            }
        }
        // The combined enumeration set goes at the end of the local list, after any remaining
        // facets.
        if (enumFound) {
            facetList.add(efs);
        }

        // The base is merged only after this type's own facets, so each level folds together only
        // its own enumerations and patterns.
        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            ((UserSimpleType) baseType).mergeEnumerationFacets(compiler);
        }
    }

    /**
     * Get a facet of a given class, either defined on this type or inherited from a base type
     *
     * @param name the class of the required facet
     * @return a Facet of the required class if there is one; null otherwise.
     */

    public Facet getFacet(Class<? extends Facet> name) {
        for (Facet f : getExtendedFacetList()) {
            // The class must match exactly, so subclasses of the requested class are not returned.
            // The first match in the extended list wins, so a local facet wins over an inherited
            // one.
            if (f.getClass() == name) {
                return f;
            }
        }
        return null;
    }

    /**
     * Set the list of facets for this type
     *
     * @param facetList the list of facets to be associated with this type
     */

    public void setFacetList(List<Facet> facetList) {
        this.facetList = facetList;
    }

    /**
     * Convert the values of any value-range facets defined locally on this type to the base type
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if a facet value cannot be converted
     */

    public void convertFacetValues() throws SchemaException {
        // Only locally defined value-range facets are converted here; inherited ones are left as
        // they are.
        for (Facet facet : facetList) {
            if (facet instanceof ValueRangeFacet) {
                ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBaseType(), getConfiguration());
            }
        }
    }

    /**
     * Get the whitespace action for this type: taken from the whitespace facet if there is one,
     * otherwise a default depending on the kind of type
     *
     * @return the whitespace action for this type (0 = preserve, 1 = replace, 2 = collapse)
     */

    public int getWhitespaceAction() {
        int action = -1;
        Facet ws = getFacet(WhitespaceFacet.class);
        if (ws != null) {
            action = ws.getWhitespaceAction();
        }

        // Without a whitespace facet the default depends on the type. A string-derived atomic type
        // gets 2 (collapse) if it derives from xs:token, 1 (replace) if it derives from
        // xs:normalizedString, and 0 (preserve) otherwise. A union gets 0, and every other type
        // gets 2. For example, a restriction of xs:token with no whitespace facet yields 2.
        if (action == -1) {
            // 513 is the fingerprint of the primitive type xs:string
            if (this instanceof UserAtomicType && ((UserAtomicType) this).getPrimitiveType() == 513) {
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                if (th.isSubType((UserAtomicType) this, BuiltInAtomicType.TOKEN)) {
                    return 2;
                } else if (th.isSubType((UserAtomicType) this, BuiltInAtomicType.NORMALIZED_STRING)) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (isUnionType()) {
                return 0;
            } else {
                return 2;
            }
        }
        return action;
    }

    /**
     * Apply whitespace facet to a string, if defined for this type
     *
     * @param value the string value
     * @return the string after whitespace processing
     */

    public UnicodeString applyWhitespaceNormalization(UnicodeString value) {
        int action = getWhitespaceAction();
        return Whitespace.applyWhitespaceNormalization(action, value);
    }

    /**
     * Get the nearest built-in type from which this type is derived
     */

    public SchemaType getBuiltInBaseType() {
        SchemaType base = this;
        // Because this is a do-while, the type itself is never returned, even if its own
        // fingerprint is 1023 or less. The walk stops at the first ancestor with a fingerprint of
        // 1023 or less.
        do {
            base = base.getBaseType();
            assert base != null;
        } while (base.getFingerprint() > 1023);
        return base;
    }

    /**
     * Check that this type is validly derived from a given type,
     * following the rules in XML Schema Part 2 Section 2.4b
     * (3.14.6 - Type Derivation OK)
     *
     * @param type        the type from which this type is derived
     * @param block       the derivations that are blocked; a set containing some subset of
     *                    {RESTRICTION, EXTENSION, LIST, UNION} (the empty set is allowed)
     * @throws net.sf.saxon.type.SchemaException
     *          if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType type, int block)
    throws SchemaException {
        String s = isTypeDerivationOK(this, type, block);
        if (s != null) {
            throw new SchemaException(s);
        }
    }

    /**
     * Validate a simpleType component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // The status becomes VALIDATING before the base type is validated, and VALIDATED only
        // after.
        if (!isValidationNeeded()) {
            return true;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATING);

        // A type with a fingerprint below 1023 is marked VALIDATED without any checks on its base.
        if (getFingerprint() < 1023) {
            setValidationStatus(SchemaValidationStatus.VALIDATED);
            return true;
        }
        SchemaType base = getBaseType();

        // A simple type with no base gets xs:anySimpleType as its base.
        if (base == null) {
            // 573 is the fingerprint of xs:anySimpleType
            TypeReference ref = new TypeReference(573, getConfiguration(), this);
            ref.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(ref);
        } else if (base instanceof UserSimpleType) {
            ((UserSimpleType) base).validate(compiler);
        } else if (!base.isSimpleType()) {
            compiler.error("The base type of the simple type " + getDescription() + " is not a simple type", this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Analyze an expression that constructs content, to check it against this type
     * @param expression the expression used to create the content
     * @param level the kind of node whose content is being constructed
     * @throws XPathException if the content is found to be invalid
     */

    public void analyzeContentExpression(Expression expression, int level) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, level);
    }

    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        // A nilled node has an empty typed value.
        if (node.isNilled()) {
            return EmptyAtomicSequence.getInstance();
        } else {
            try {
                NamespaceResolver resolver = null;
                if (isNamespaceSensitive()) {
                    // Namespace-sensitive values are resolved against the element's own in-scope
                    // namespaces, or against the parent element's namespaces when the node is an
                    // attribute.
                    resolver = node.getNodeKind() == Type.ELEMENT ? node.getAllNamespaces() : node.getParent().getAllNamespaces();
                }
                return getTypedValue(node.getUnicodeStringValue(), resolver, getConfiguration().getConversionRules());
            } catch (ValidationException err) {
                throw new XPathException(
                        "Internal error: value doesn't match its type annotation. " + err.getMessage());
            }
        }
    }
    /**
     * Test whether a type is validly derived from another type, adopting the rules for simple
     * types in XML Schema (XML Schema Part 2 Section 2.4b and Part 1, 3.14.6), which differ from
     * the rules for complex types.
     *
     * @param d     the derived type
     * @param b     the base type
     * @param block The derivation method, or'ed together as bits in an integer: specifically, RESTRICTION,
     *              EXTENSION, SUBSTITUTION, LIST (meaning derivation by list), UNION (meaning derivation
     *              by union)
     * @return null if the derivation is OK, otherwise a message explaining why it is not
     * @throws MissingComponentException
     *          if any component in the type hierarchy is missing
     */

    public static String isTypeDerivationOK(SimpleType d, SchemaType b, int block)
            throws MissingComponentException {
        // Identity is tested before the block flags, so a type is always validly derived from
        // itself, even when restriction is blocked.
        if (d == b) {
            return null;
        }
        // This bit of block stands for restriction.
        if ((block & SchemaType.DERIVATION_RESTRICTION) != 0) {
            return "Simple type derivation is not OK: 'restriction' is in the set of disallowed derivations";
        }
        SchemaType actualBase = d.getBaseType();
        if (actualBase != null && !actualBase.allowsDerivation(1)) {
            return "Simple type derivation is not OK: the base type of type " + d.getDescription()
                    + " does not allow derivation by restriction";
        }
        // The base type may be either a built-in type, a user-defined simple type, or a user-defined complex type.
        if (actualBase == b || actualBase.getFingerprint() == b.getFingerprint()) {
            // fingerprints are compared as well as identity, to cope with circularity
            return null;
        } else {
            String reason = null;
            // The walk climbs the base chain recursively. A complex base is handed to the
            // complex-type derivation check, and its error message is kept as the reason.
            if (actualBase != AnyType.getInstance()) {
                if (actualBase instanceof SimpleType) {
                    reason = isTypeDerivationOK((SimpleType) actualBase, b, block);
                    if (reason == null) {
                        return null;
                    }
                } else {
                    try {
                        UserComplexType.checkTypeDerivation((ComplexType) actualBase, b, block);
                        return null;
                    } catch (SchemaException err) {
                        reason = err.getMessage();
                    }
                }
            }
            // A list or union type counts as validly derived from xs:anySimpleType whatever its
            // actual base chain.
            if ((d.isListType() || d.isUnionType()) && b == AnySimpleType.getInstance()) {
                return null;
            }
            // For a union with no facets, derivation from any one member type is enough. ErrorType
            // is excluded before the cast to UserUnionType.
            if (b.isSimpleType() && ((SimpleType) b).isUnionType() && b != ErrorType.getInstance()
                    && ((UserUnionType) b).getExtendedFacetList().isEmpty()) {
                for (TypeReference ref : ((UserUnionType) b).getMemberTypeReferences()) {
                    SimpleType member = (SimpleType) ref.getTarget();
                    reason = isTypeDerivationOK(d, member, block);
                    if (reason == null) {
                        return null;
                    }
                }
            }
            // A nested reason is appended only when it adds something beyond the same "not validly
            // derived" wording, so recursion does not repeat that phrase.
            return "The type " + d.getDescription()
                    + " is not validly derived from the type " + b.getDescription() +
                    ((reason == null || reason.contains(" is not validly derived from the type "))
                                ? "" : ". " + reason);
        }
    }

    public List<Facet> getLocalFacetList() {
        return facetList;
    }

    /**
     * Pre-process an input string to remove characters that should be ignored
     * @param input the input string, after whitespace normalization
     * @return the input string with all ignorable characters removed
     */

    public UnicodeString preprocess(UnicodeString input) throws ValidationException {
        // Preprocess facets run in extended-list order, local facets first, each working on the
        // previous result.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet)f).preprocess(input);
            }
        }
        return input;
    }

    /**
     * Post-process an output string, for example where a character is needed that is
     * not allowed in the input
     * @param input the string to be re-introduced
     * @return the string with ignorable characters added back in
     */

    public UnicodeString postprocess(UnicodeString input) throws ValidationException {
        // Postprocessing walks the facets in the same order as preprocess.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet)f).postprocess(input);
            }
        }
        return input;
    }

    /**
     * Check a value against the facets specified for this type
     * @param primitiveValue    the atomic value
     * @param lexicalValue      either null, or a preprocessed string containing the lexical value. This is provided
     *                          when the whitespace normalization actually performed is potentially different from
     *                          the canonical whitespace normalization defined for the type. This is true for the
     *                          normalizedString type, because this implementation does not necessarily replace
     *                          any tabs, carriage returns, or linefeeds that appear in the value. If this parameter
     *                          is supplied, it will be used for patterns. If it is null, the
     *                          string value of the typed value will be used.
     * @param facets            the effective list of facets
     * @param rules             the conversion rules
     * @return a ValidationFailure object if validation fails; or null if it succeeds.
     */

    public ValidationFailure checkAgainstFacets(
            AtomicSequence primitiveValue, UnicodeString lexicalValue, List<Facet> facets, ConversionRules rules) {
        // The normalized string is computed at most once, and only when a pattern facet is
        // present. Patterns test this string form, not the typed value.
        UnicodeString normalizedValue = null;
        for (Facet f : facets) {
            if (f instanceof PatternFacet) {
                if (normalizedValue == null) {
                    // With no lexical form supplied, patterns use the string value of the typed
                    // value. Otherwise the supplied lexical form is whitespace-normalized for this
                    // type first.
                    if (lexicalValue == null) {
                        normalizedValue = primitiveValue.getUnicodeStringValue();
                    } else {
                        normalizedValue = applyWhitespaceNormalization(lexicalValue);
                    }
                }
                if (!f.testAtomicValue(new StringValue(normalizedValue))) {
                    return makeValidationFailure(primitiveValue, this, f);
                }
            } else if (f instanceof AssertionFacet) {
                // Assertions receive the conversion rules. A single atomic value and a list value
                // take different test paths.
                if (primitiveValue instanceof AtomicValue) {
                    AtomicValue av = (AtomicValue) primitiveValue;
                    if (!((AssertionFacet) f).testAtomicValue(av, rules)) {
                        return makeValidationFailure(av, this, f);
                    }
                } else {
                    if (!((AssertionFacet) f).testListValue(primitiveValue, rules)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                }
            } else {
                if (primitiveValue instanceof AtomicValue) {
                    AtomicValue av = (AtomicValue) primitiveValue;
                    if (!f.testAtomicValue(av)) {
                        return makeValidationFailure(av, this, f);
                    }
                } else {
                    if (!f.testListValue(primitiveValue)) {
                        return makeValidationFailure(primitiveValue, this, f);
                    }
                }
            }
        }
        // Facets are tested in list order, and the first failure is returned; null means every
        // facet passed.
        return null;
    }

    public static ValidationFailure makeValidationFailure(
            AtomicSequence primitiveValue, SimpleType type, Facet f) {
        // The facet value is quoted only when it is non-null, and the facet's user message, if
        // any, is appended.
        String message =
                "Value " + Err.wrap(displayValue(primitiveValue), Err.VALUE) +
                        " contravenes the " + f.getName() + " facet " +
                        (f.getValue() == null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                        "of the type " + type.getDescription();
        if (f.getMessage() != null) {
            message += ". " + f.getMessage();
        }
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(2, f.getConstraintName(), "1");
        // Every facet failure carries error code FORG0001.
        ve.setErrorCode("FORG0001");
        return ve;
    }

    private static String displayValue(AtomicSequence primitiveValue) {
        String v = primitiveValue.getUnicodeStringValue().toString();
        // Long values are cut for display. A 40-character value shows as its first 30 characters
        // followed by "...".
        if (v.length() > 30) {
            v = v.substring(0, 30) + "...";
        }
         return v;
     }

    /**
     * Perform elaboration tasks after the schema components are built
     *
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if elaboration finds errors
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Elaboration runs only for an UNVALIDATED type and marks the type VALIDATED, so repeat
        // calls do nothing. The base is elaborated first, so its facets are converted and merged
        // before this type's own facets.
        if (getValidationStatus() == SchemaValidationStatus.UNVALIDATED) {
            if (getBaseType() instanceof UserSchemaComponent) {
                ((UserSchemaComponent) getBaseType()).elaborate(compiler);
            }
            // Convert value-range facet values to the built-in base type
            for (Facet facet : facetList) {
                // Here value-range facets are converted to the nearest built-in base type.
                // convertFacetValues instead converts to the immediate base type.
                if (facet instanceof ValueRangeFacet) {
                    ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBuiltInBaseType(), getConfiguration());
                }
            }
            mergeEnumerationFacets(compiler);
            setValidationStatus(SchemaValidationStatus.VALIDATED);
        }
    }

    // SERIALIZATION CODE

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        final String id = serializer.getId(this, true);

        serializer.startElement("simpleType");
        serializer.emitAttribute("id", id);
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        // The restriction, list and union bits are written as "restriction", "list" and "union",
        // separated by spaces. For example, flags 9 give "restriction list". The extension bit is
        // not written here.
        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & SchemaType.DERIVATION_RESTRICTION) != 0) {
                ex = "restriction";
            }
            if ((finalProhibitions & SchemaType.DERIVATION_LIST) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "list";
            }
            if ((finalProhibitions & SchemaType.DERIVATION_UNION) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "union";
            }
            serializer.emitAttribute("final", ex);
        }

        serializeVariety(serializer);

        boolean seenEnumeration = false;
        // Only the first EnumerationFacetSet in the extended list is written. Local facets come
        // first, so this type's own enumeration set is written and inherited sets are skipped.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof EnumerationFacetSet) {
                if (seenEnumeration) {
                    continue;
                }
                seenEnumeration = true;
            }
            f.serializeFacet(serializer);
        }
        serializer.endElement();
    }

    protected abstract void serializeVariety(SchemaModelSerializer serializer)  throws XPathException;

    public FunctionItem getComponentAsFunction() {
        return getComponentAsFunction(this);
    }

    public static FunctionItem getComponentAsFunction(final SimpleType type) {
        // The component function takes one argument, a property name given as a string. Any key it
        // does not recognise yields an empty sequence.
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Simple Type Definition");
                case "implementation":
                    return new ObjectValue<>(type);
                case "name":
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new StringValue(type.getName(), BuiltInAtomicType.NCNAME);
                    }
                case "target namespace":
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new AnyURIValue(type.getTargetNamespace().toUnicodeString());
                    }
                // Each set bit of the final prohibitions adds one string to the array:
                // restriction, extension, list, union.
                case "final": {
                    List<AtomicValue> list = new ArrayList<>();
                    int f = type.getFinalProhibitions();
                    if ((f & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        list.add(StringValue.bmp("restriction"));
                    }
                    if ((f & SchemaType.DERIVATION_EXTENSION) != 0) {
                        list.add(StringValue.bmp("extension"));
                    }
                    if ((f & SchemaType.DERIVATION_LIST) != 0) {
                        list.add(StringValue.bmp("list"));
                    }
                    if ((f & SchemaType.DERIVATION_UNION) != 0) {
                        list.add(StringValue.bmp("union"));
                    }
                    return new AtomicArray(list);
                }
                case "context":
                    if (type.isAnonymousType()) {
                        UserSimpleType stype = (UserSimpleType) type;
                        SchemaComponent contextComponent = stype.getContextComponent();
                        if (contextComponent == null) {
                            return EmptySequence.getInstance();
                        } else {
                            return contextComponent.getComponentAsFunction();
                        }
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "base type definition":
                    return type.getBaseType().getComponentAsFunction();
                // For a user-defined type this reports the extended facet list, including
                // inherited facets. For a built-in atomic type the facets are built on demand. Any
                // other type reports none.
                case "facets": {
                    if (type instanceof UserSimpleType) {
                        List<Item> list = new ArrayList<>();
                        for (Facet f : ((UserSimpleType) type).getExtendedFacetList()) {
                            list.add(f.getFacetAsFunctionItem());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else if (type instanceof BuiltInAtomicType) {
                        List<Facet> facetList = UserSimpleType.getExtendedFacetList(
                                (BuiltInAtomicType) type, context.getConfiguration());

                        List<Item> list = new ArrayList<>();
                        for (Facet f : facetList) {
                            list.add(f.getFacetAsFunctionItem());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else {
                        return EmptySequence.getInstance();
                    }
                }
                case "fundamental facets":
                    return EmptySequence.getInstance();
                case "variety": {
                    String variety = "atomic";
                    if (type.isListType()) {
                        variety = "list";
                    } else if (type.isUnionType()) {
                        variety = "union";
                    }
                    return new StringValue(variety);
                }
                case "primitive type definition":
                    // xs:anyAtomicType and non-atomic types have no primitive type definition.
                    if (type != BuiltInAtomicType.ANY_ATOMIC && type.isAtomicType()) {
                        return getComponentAsFunction(((AtomicType) type).getPrimitiveItemType());
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "item type definition":
                    if (type.isListType()) {
                        return ((ListType) type).getItemType().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "member type definitions":
                    if (type.isUnionType()) {
                        List<Item> list = new ArrayList<>();
                        for (TypeReference member : ((UserUnionType) type).getMemberTypeReferences()) {
                            list.add(member.getTarget().getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else {
                        return EmptySequence.getInstance();
                    }
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Get the list of facets applying to a built-in atomic type
     */

    private static List<Facet> getExtendedFacetList(BuiltInAtomicType type, Configuration config) {
        // Built-in facets are built fresh on each call. For integer-derived types, min and max
        // inclusive facets are added only where a bound exists. String-derived types get pattern
        // facets chosen by fingerprint, and any type not matched gets an empty list.
        List<Facet> list = new ArrayList<Facet>(4);
        int prim = type.getPrimitiveType();
        int fp = type.getFingerprint();
        // primitive type fingerprints: 533 = integer, 513 = string
        if (prim == 533) {
            IntegerValue min = Int64Value.getMinInclusive(type);
            if (min != null) {
                MinInclusiveFacet facet = new MinInclusiveFacet();
                facet.setRequiredValue(min);
                list.add(facet);
            }
            IntegerValue max = Int64Value.getMaxInclusive(type);
            if (max != null) {
                MaxInclusiveFacet facet = new MaxInclusiveFacet();
                facet.setRequiredValue(max);
                list.add(facet);
            }
        } else if (prim == 513) {
            switch (fp) {
                case 558: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\i\\c*");
                    list.add(pat);
                    break;
                }
                case 556: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\c+");
                    list.add(pat);
                    break;
                }
                case 559:
                case 560:
                case 561:
                // These types get two patterns, and a value must match both.
                case 563: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("\\i\\c*");
                    list.add(pat);
                    pat = new PatternFacet(config);
                    pat.setValue("[\\i-[:]][\\c-[:]]*");
                    list.add(pat);
                    break;
                }
                case 555: {
                    PatternFacet pat = new PatternFacet(config);
                    pat.setValue("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
                    list.add(pat);
                    break;
                }
            }
        } else if (fp == 634) {
            PatternFacet pat = new PatternFacet(config);
            pat.setValue("[^YM]*(T.*)?");
            list.add(pat);
        } else if (fp == 633) {
            PatternFacet pat = new PatternFacet(config);
            pat.setValue("[^DT]*");
            list.add(pat);
        } else if (fp == 565) {
            ExplicitTimezoneFacet etf = new ExplicitTimezoneFacet();
            try {
                // The fixed value "required" is always accepted, so a SchemaException here is
                // treated as impossible.
                etf.setValue("required");
            } catch (SchemaException e) {
                throw new AssertionError(e);
            }
            list.add(etf);
        }
        return list;
    }

}
