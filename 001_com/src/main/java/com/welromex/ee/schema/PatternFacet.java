package com.welromex.ee.schema;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * The pattern facet, which requires the lexical form of a value to match a regular expression.
 */


public class PatternFacet extends Facet {

    private final Configuration config;
    private UnicodeString requiredValue;    // pattern required by the user
    private RegularExpression regex;        // regular expression built from required pattern
    /**
     * Flags default to empty, meaning no regex flags unless setFlags is called.
     */
    private String flags = "";
    private boolean noMerge;

    public PatternFacet(Configuration config) {
        this.config = config;
    }

    public String getName() {
        return "pattern";
    }

    /**
     * Get the value of the facet, that is, the required pattern
     *
     * @return the required value of the facet
     */
    public UnicodeString getValue() {
        return requiredValue;
    }

    /**
     * Get the regular expression representing the set of patterns allowed for this type
     *
     * @return the regular expression defining the allowed lexical space of the type
     */

    public RegularExpression getRegularExpression() {
        return regex;
    }

    /**
     * Set the value of the facet (for the simple case, where it applies to one type only)
     *
     * @param value the required value of the facet
     */

    public void setValue(String value) {
        // Stores the pattern only; the regex is not rebuilt until compile is called, so
        // getRegularExpression stays stale until then.
        requiredValue = StringView.of(value).tidy();
    }

    /**
     * Set the flags applicable to the value of the facet
     *
     * @param flags the value of the facet
     */

    public void setFlags(String flags) {
        this.flags = flags;
    }

    /**
     * Get the flags applicable to the regular expression defined in this facet.
     *
     * @return the flags
     */

    public String getFlags() {
        return flags;
    }

    /**
     * Compile the regular expression representing the pattern facet
     *
     * @param warnings list of warning messages: includes any warnings generated during the translation
     *                 of the regular expression
     */

    public void compile(List<String> warnings) throws SchemaException {
        try {
            // The regex dialect follows the configured XSD version: XSD11 selects the XSD 1.1
            // syntax, anything else XSD 1.0.
            String lang = config.getXsdVersion() == Configuration.XSD11 ? "XSD11" : "XSD10";
            // Warnings from translating the regex are appended to the supplied list, which may be
            // null as in addBranch.
            regex = config.compileRegularExpression(requiredValue, flags, lang, warnings);
        } catch (XPathException e) {
            throw new SchemaException(e.getMessage());
        }

    }

    /**
     * Say not to do schema-component-level merging (used when the facet is found a user-defined
     * type)
     *
     * @param dont true if the pattern is not to be merged with other patterns from the same declaration
     */

    public void setDoNotMerge(boolean dont) {
        noMerge = dont;
    }

    /**
     * Ask whether the pattern is to be merged with other patterns in different parts of the
     * derivation chain
     *
     * @return true if the pattern is  not to be merged with its ancestor patterns
     */

    public boolean isDoNotMerge() {
        return noMerge;
    }

    /**
     * Add an additional branch to the pattern, by editing the stored (unanchored) regex
     *
     * @param pat the regex for the additional branch
     */

    public void addBranch(UnicodeString pat) {
        try {
            // Each side is parenthesised so the alternation covers whole patterns; adding b to a
            // gives (a)|(b).
            setValue('(' + getValue().toString() + ")|(" + pat + ')');
            compile(null);
        } catch (SchemaException e) {
            // Both branches are assumed already valid, so a compile failure is treated as an
            // internal error, not a schema error.
            throw new AssertionError(e);
        }
    }

    /**
     * Additional methods to check consistency with base type. Saxon has nothing to add here
     */

    public void checkFacetRestriction(
            UserSimpleType type, SimpleType base, SchemaCompiler compiler) {
        // nothing to check
    }

    /**
     * Test whether an atomic value conforms to this facet, by matching its canonical lexical
     * representation against the regular expression.
     *
     * @param value The value to be validated
     * @return true if the value satisfies this facet
     */

    public boolean testAtomicValue(/*@NotNull*/ AtomicValue value) {
        // Matches the canonical lexical form, not the original input text, and requires compile to
        // have run first.
        return regex.matches(value.getCanonicalLexicalRepresentation());
    }

    /**
     * Get a value of this facet as a {@link FunctionItem}.
     * The function returned is of arity 1; when called it returns properties
     * of the facet such as its name and value.
     */

    /*@NotNull*/
    public FunctionItem getFacetAsFunctionItem() {
        PatternFacet facet = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) ->  {
                String key = arguments[0].head().getStringValue();
                switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<PatternFacet>(facet);
                case "value":
                    // Returns the stored pattern text, including any branches added since, not the
                    // compiled regex.
                    return new StringValue(requiredValue);
                default:
                    return EmptySequence.getInstance();
                }
            });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

}
