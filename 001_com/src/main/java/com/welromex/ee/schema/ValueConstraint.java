package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A value constraint declares a default or fixed value for attributes and elements
 */

public class ValueConstraint {

    public enum Variety {
        DEFAULT, FIXED
    }

    private final Variety variety;              // DEFAULT or FIXED
    private UnicodeString lexicalForm;              // the lexical form of the default or fixed value; null if absent
    private AtomicSequence typedValue;               // the checked and typed value, as an AtomicValue or list of AtomicValues
    /**
     * This is set only by setValue. Until then it stays 0 while typedValue is the untyped string,
     * so matches and testFixedValue rely on makeTypedValue having run first.
     */
    private int comparisonHashCode;      // the hash code of the typedValue used for comparison

    /**
     * Construct a ValueConstraint as held directly on an attribute or element
     *
     * @param variety      DEFAULT or FIXED
     * @param lexicalForm the string value as declared on the xs:attribute or xs:element
     */

    public ValueConstraint(Variety variety, UnicodeString lexicalForm) {
        this.variety = variety;
        this.lexicalForm = lexicalForm;
        if (lexicalForm != null) {
            // Until makeTypedValue runs, the value is just the lexical form as an xs:string.
            typedValue = new StringValue(lexicalForm);
        }
    }

    /**
     * Get the variety (DEFAULT or FIXED) of the value constraint
     *
     * @return the variety
     */


    public Variety getVariety() {
        return variety;
    }

    /**
     * Get the lexical form of the default or fixed value
     *
     * @return the value as a String
     */
    public UnicodeString getLexicalForm() {
        return lexicalForm;
    }

    /**
     * Set the lexical form of the default or fixed value
     *
     * @param value the value as a String
     */
    void setLexicalForm(UnicodeString value) {
        lexicalForm = value;
    }

    /**
     * Get the value of the default or fixed value based on the declared type.
     *
     * @return the value.
     */
    public AtomicSequence getValue() {
        return typedValue;
    }

    /**
     * Set the value of the default or fixed value based on the declared type.
     *
     * @param value the value.
     */
    void setValue(AtomicSequence value) {
        this.typedValue = value;
        // The hash uses the same comparer as matches and testFixedValue, so equal values always
        // produce equal hashes.
        comparisonHashCode = SimpleTypeComparison.getInstance().hash(value);
    }

    /**
     * Test a value against this value constraint
     *
     * @param supplied the supplied value
     * @return true if the value is the same as that held locally according to the rules of atomic value comparison
     */

    public boolean matches(AtomicSequence supplied) {
        SimpleTypeComparison comp = SimpleTypeComparison.getInstance();
        // Unequal hashes reject cheaply before the full comparison. Comparison is by value, so a
        // fixed xs:decimal "1.0" matches a supplied 1.00.
        return comp.hash(supplied) == comparisonHashCode && comp.equal(typedValue, supplied);
    }


    /**
     * Get a function that allows the properties of the constraint to be queried
     *
     * @return a function item that when called with a string-valued property name, returns the value of the
     * property
     */
    public Sequence asFunction() {
        CallableDelegate constraintFunction = new CallableDelegate((context, arguments) -> {
            // The property name is the first item of the first argument. Unknown names give an
            // empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Value Constraint");
                case "variety":
                    return StringValue.bmp(variety == Variety.FIXED ? "fixed" : "default");
                case "value":
                    return getValue() == null ? new StringValue(getLexicalForm()) : getValue();
                case "lexical form":
                    return new StringValue(getLexicalForm());
                default:
                    return EmptySequence.getInstance();
            }
        });

        return new CallableFunction(1, constraintFunction, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Check the value during schema compilation, and compute the typed value
     *
     * @param compiler    the schema compiler
     * @param stype     type of the content of the attribute or element
     * @param resolver the namespace resolver to resolve prefixes in the value constraint
     * @param loc       location of the declaration, for use in error messages
     * @return true if the value constraint is valid
     * @throws SchemaException if the value constraint is not valid
     */

    boolean makeTypedValue(SchemaCompiler compiler, SimpleType stype, NamespaceResolver resolver, Location loc) throws SchemaException {
        // The normalized form is stored back before validation, so getLexicalForm then returns it.
        // For a collapse type, "  a  b " becomes "a b".
        lexicalForm = Whitespace.applyWhitespaceNormalization(stype.getWhitespaceAction(), lexicalForm);
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        ValidationFailure err = stype.validateContent(lexicalForm, resolver, rules);
        if (err != null) {
            String val = Err.wrap(lexicalForm, Err.VALUE);
            String message = ((variety == Variety.FIXED) ? "Fixed" : "Default")
                    + " value " + Err.wrap(val)
                    + " does not not conform to the declared type: " + err.getMessage();
            compiler.error(message, loc);
            return false;
        } else {
            try {
                // Only namespace-sensitive types need the resolver to expand prefixes. The
                // branches below type the value without one.
                if (stype.isNamespaceSensitive()) {
                    setValue(stype.getTypedValue(lexicalForm, resolver, rules));
                } else if (stype.isAtomicType()) {
                    setValue(Converter.convert(new StringValue(lexicalForm), (AtomicType) stype, rules));
                } else if (stype instanceof AnySimpleType) {
                    setValue(new StringValue(lexicalForm));
                } else {
                    // list or union type
                    if (getValue().getLength() == 1) {
                        setValue(stype.getTypedValue(lexicalForm, null, rules));
                    }
                }
                return true;
            } catch (XPathException e) {
                compiler.error(e.getMessage(), loc);
                return false;
            }
        }
    }

    /**
     * Test whether a supplied value satisfies a fixed-value constraint
     *
     * @param config   the configuration
     * @param value    the supplied value
     * @param type     the type to use for comparison
     * @param resolver a namespace resolver
     * @return true if the value satisfies the constraint; false otherwise
     * @throws net.sf.saxon.type.ValidationException
     *          if the value is invalid against the type
     */

    public boolean testFixedValue(Configuration config, UnicodeString value, SimpleType type, NamespaceResolver resolver)
            throws ValidationException {
        if (variety != Variety.FIXED) {
            // A default value places no constraint on what is supplied.
            return true;    // there is no fixed value constraint
        }
        // The supplied string is typed with the given type before the comparison. An invalid value
        // throws ValidationException rather than returning false.
        AtomicSequence actual = type.getTypedValue(value, resolver, config.getConversionRules());
        SimpleTypeComparison comp = SimpleTypeComparison.getInstance();
        return comp.hash(actual) == comparisonHashCode && comp.equal(actual, getValue());
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(variety == Variety.FIXED ? "fixed" : "default");
        // The lexical form must be non-null here.
        serializer.emitAttribute("lexicalForm", getLexicalForm().toString());
        serializer.emitTypedValue(getValue());
        serializer.endElement();
    }


}
