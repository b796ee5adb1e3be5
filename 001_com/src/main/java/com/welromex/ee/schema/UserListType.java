package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Represent a SimpleType that is a List
 */

public class UserListType extends UserSimpleType implements ListType {


    /**
     * The item type of this list type
     */

    private TypeReference itemType = null;

    /**
     * Create a list type
     *
     * @param config the configuration in which the type is defined
     */
    public UserListType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Ask whether this type is an atomic type
     *
     * @return false (it is a list type)
     */

    @Override
    public boolean isAtomicType() {
        return false;
    }


    /**
     * Return true if the item type is an ID type or a type derived
     * from such
     */

    @Override
    public boolean isIdType() throws MissingComponentException {
        return getItemType().isIdType();
    }

    /**
     * Return true if the item type is an IDREF type or a type derived
     * from such
     */

    @Override
    public boolean isIdRefType() throws MissingComponentException {
        return getItemType().isIdRefType();
    }

    /**
     * Test whether this is a built-in type
     */

    @Override
    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Ask whether this type is a list type
     *
     * @return true (it is a list type)
     */

    @Override
    public boolean isListType() {
        return true;
    }

    /**
     * The default tokenizer splits the lexical value into whitespace-separated tokens.
     */
    private Function<UnicodeString, AtomicIterator> tokenizerFactory = CSharp.constructorRef((Function<UnicodeString, AtomicIterator>) Whitespace.Tokenizer::new,
            1);


    /**
     * Add the inherited facets; a type derived from a built-in list type gets
     * minLength=1 unless it has a length or minLength facet
     */

    @Override
    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        localFacets = super.addInheritedFacets(localFacets);
        // If the type has length or minLength facets, we're done
        for (int i = 0; i < localFacets.size(); i++) {
            Facet f = localFacets.get(i);
            if (f instanceof LengthFacet || f instanceof MinLengthFacet) {
                return localFacets;
            }
        }

        // If an ancestor of this list is a built-in list type, force minLength=1
        SchemaType base = this;
        // Walks the whole base chain, not just the immediate base, so a list restricted twice from
        // a built-in list type still gets the forced facet. The loop ends when getBaseType returns
        // null at the top of the hierarchy.
        while (base != null) {
            base = base.getBaseType();
            if (base instanceof BuiltInListType) {
                // A copy is extended, leaving the list passed in unchanged. For a restriction of a
                // built-in list type such as xs:NMTOKENS with no length facets, this makes an
                // empty value fail validation.
                List<Facet> extendedFacets = new ArrayList<>(localFacets);
                MinLengthFacet minLength = new MinLengthFacet();
                minLength.setNumericValue(1);
                extendedFacets.add(minLength);
                return extendedFacets;
            }
        }
        return localFacets;
    }

    /**
     * Do any necessary fixup that couldn't be done at fixup time.
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The item type is elaborated first
        SimpleType st = (SimpleType) itemType.getTarget();
        // The item type is elaborated before this list's own elaboration, so its work is complete
        // when the list is processed.
        if (st instanceof UserSimpleType) {
            ((UserSimpleType) st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    /**
     * Get the reference to the item type of the list.
     *
     * @return the reference to the item type
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    /**
     * Get the item type of the list.
     *
     * @return the simpleType. (Always a SimpleType).
     */

    @Override
    public SimpleType getItemType() throws MissingComponentException {
        return (SimpleType) itemType.getTarget();
    }

    /**
     * Set reference to the item type of this list.
     *
     * @param type the simple type that defines the items in the list. For a list, this cannot
     *             be a union type.
     */

    public void setItemTypeReference(TypeReference type) {
        itemType = type;
    }

    /**
     * Set the token separator regular expression
     *
     * @param regex the regular expression used to tokenize a list value into
     *              items represented as strings.
     */

    public void setTokenSeparator(final RegularExpression regex) {
        if (regex != null) {
            // A null regex keeps the current tokenizer, which by default splits on whitespace.
            tokenizerFactory = regex::tokenize;
        }
    }

    /**
     * Take the tokenizer used to tokenize a list value into strings from the base type.
     *
     * @param base the base type. Must be a list type.
     */

    public void inheritSeparator(UserListType base) {
        // Copies the base's tokenizer as it is now. A separator set on the base afterwards is not
        // picked up, so the base should be configured first.
        tokenizerFactory = base.tokenizerFactory;
    }


    /**
     * Validate the content of this type. This does partial validation of the content (because the
     * method will only ever be called for simple types).
     *
     * @param value     the string value to be validated
     * @param nsResolver a NamespaceResolver to resolve any prefixes
     * @param rules     the ConversionRules in force
     * @return null if validation has been successful, or a ValidationFailure object if validation
     * has failed.
     */

    @Override
    public ValidationFailure validateContent(
            /*@NotNull*/ UnicodeString value,
            /*@NotNull*/ NamespaceResolver nsResolver,
            /*@NotNull*/ ConversionRules rules) {

        // An empty value has zero items, so no item is validated and the item type is never
        // resolved. Only the list facets, with count 0, can reject it.
        if (value.isEmpty()) {
            // an empty list is only checked against the list facets
            return checkAgainstListFacets(value, nsResolver, rules, 0);
        }
        SimpleType itemType = null;
        try {
            // A missing item type is reported as a validation failure rather than thrown.
            itemType = getItemType();
        } catch (MissingComponentException e) {
            return new ValidationFailure(e.getMessage());
        }
        // Each token is validated against the item type, and the first failure is returned at
        // once. Count ends as the number of tokens, e.g. 3 for "a  b c".
        final AtomicIterator iter = tokenizerFactory.apply(value);
        int count = 0;
        StringValue val;
        while ((val = (StringValue) iter.next()) != null) {
            ValidationFailure err = itemType.validateContent(val.getUnicodeStringValue(), nsResolver, rules);
            if (err != null) {
                return err;
            }
            count++;
        }

        return checkAgainstListFacets(value, nsResolver, rules, count);
    }


    public ValidationFailure checkAgainstListFacets(/*@NotNull*/ UnicodeString value,
                                                    /*@NotNull*/ NamespaceResolver nsResolver,
                                                    /*@NotNull*/ ConversionRules rules,
                                                    int count) {
        // The typed value is computed at most once, by the first facet that needs it, and reused
        // by later enumeration, ordering, distinctness and assertion facets. It is built from the
        // base type, not from this type.
        AtomicSequence typedValue = null;
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PatternFacet) {
                // The pattern applies to the whole list after whitespace collapsing, not to each
                // item, so "a   b" is matched as "a b".
                boolean match = f.testAtomicValue(new StringValue(
                        Whitespace.collapseWhitespace(value)));
                if (!match) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " contravenes the pattern facet " + Err.wrap(f.getValue()));
                    vf.setConstraintReference(2, "cvc-pattern-valid", "1");
                    return vf;
                }
            } else if (f instanceof EnumerationFacetSet) {
                try {
                    if (typedValue == null) {
                        typedValue = ((SimpleType) getBaseType()).
                                getTypedValue(value, nsResolver, rules);
                    }
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        String message = "List " + Err.wrap(value)
                                + " does not match any of the values in the enumeration facet "
                                + Err.wrap(f.getValue());
                        if (f.getMessage() != null) {
                            message = message + ". " + f.getMessage();
                        }
                        ValidationFailure vf = new ValidationFailure(message);
                        vf.setConstraintReference(2, "cvc-enumeration-valid", "1");
                        return vf;
                    }
                } catch (XPathException e) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " cannot be compared against the enumeration facet " +
                                    Err.wrap(f.getValue()) + ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-enumeration-valid", "1");
                    return vf;
                }
            } else if (f instanceof DistinctFacet || f instanceof OrderFacet) {
                try {
                    if (typedValue == null) {
                        typedValue = ((SimpleType) getBaseType()).
                                getTypedValue(value, nsResolver, rules);
                    }
                } catch (ValidationException e) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " cannot be compared against the " + f.getName() +
                                    " facet " + Err.wrap(f.getValue()) + ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-facet-valid", "1");
                    return vf;
                }
                boolean match = f.testListValue(typedValue);
                if (!match) {
                    ValidationFailure vf = new ValidationFailure("List " + Err.wrap(value) +
                            " does not satisfy the saxon:" + f.getName() + " facet");
                    vf.setConstraintReference(2, "cvc-facet-valid", "1");
                    return vf;
                }
            } else if (f instanceof AssertionFacet) {
                try {
                    if (typedValue == null) {
                        typedValue = ((SimpleType) getBaseType()).
                                getTypedValue(value, nsResolver, rules);
                    }
                    boolean match = ((AssertionFacet) f).testListValue(typedValue, rules);
                    if (!match) {
                        String message = f.getMessage();
                        if (message == null) {
                            message = "List " + Err.wrap(value) +
                                    " does not satisfy the assertion " + Err.wrap(f.getValue());
                        }
                        ValidationFailure vf = new ValidationFailure(message);
                        vf.setConstraintReference(2, "cvc-assertions-valid", "1");
                        return vf;
                    }
                } catch (XPathException e) {
                    ValidationFailure vf = new ValidationFailure(
                            "List " + Err.wrap(value) +
                                    " cannot be compared against the assertion facet " +
                                    Err.wrap(f.getValue()) + ": " + e.getMessage());
                    vf.setConstraintReference(2, "cvc-assertions-valid", "1");
                    return vf;
                }
            }
            // Every facet also gets this check with the item count, whichever branch it took
            // above, so facets that do not constrain length must pass any count. With maxLength 2,
            // "1 2 3" fails here with count 3.
            if (!f.testLength(count)) {
                ValidationFailure vf = new ValidationFailure(
                        "Length of list " + Err.wrap(count + "") +
                                " contravenes the " + f.getName() + " facet " + Err.wrap(f.getValue()));
                vf.setConstraintReference(2, f.getConstraintName(), "1");
                return vf;
            }
        }

        // Null signals that every facet accepted the value.
        return null;
    }

    /**
     * Returns the typed value.
     *
     * @param value     the string value
     * @param resolver a NamespaceResolver used to resolve any namespace prefixes appearing
     *                  in the content of values.
     * @param rules     the conversion rules for the configuration
     * @return the atomic sequence comprising the typed value
     * @throws ValidationException if the value is not valid
     */

    @Override
    public AtomicSequence getTypedValue(
            /*@NotNull*/ UnicodeString value,
            /*@NotNull*/ NamespaceResolver resolver,
            /*@NotNull*/ ConversionRules rules) throws ValidationException {
        // An empty value maps to the empty sequence without resolving the item type.
        if (value.isEmpty()) {
            return EmptyAtomicSequence.getInstance();
        }
        final AtomicIterator iter = tokenizerFactory.apply(value);
        final SimpleType theItemType = getItemType();
        try {
            // Each token is converted by the item type, and all resulting atoms are concatenated
            // in token order; "1 2" with an integer item type gives two integers.
            return new AtomicArray(
                    MappingIterator.map(iter, item -> theItemType.getTypedValue(item.getUnicodeStringValue(), resolver, rules).iterate())
            );
        } catch (net.sf.saxon.trans.XPathException err) {
            // A conversion failure on any token is rethrown as ValidationException, the only
            // checked exception this method declares.
            throw new net.sf.saxon.type.ValidationException(err);
        }
    }

    @Override
    public boolean isNamespaceSensitive() {
        try {
            return getItemType().isNamespaceSensitive();
        } catch (MissingComponentException e) {
            // If the item type cannot be resolved the answer is true, so callers treat the value
            // as needing a namespace context.
            return true;
        }
    }

    /**
     * Serialize this type definition (as a Component)
     *
     * @param serializer used to serialize components as XML elements
     * @throws XPathException if serialization fails
     */

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }

    @Override
    public String toString() {
        // Gives only the EQName, without the "SimpleType " prefix of the inherited toString; a
        // type name must be set.
        return getTypeName().getEQName();
    }


}
