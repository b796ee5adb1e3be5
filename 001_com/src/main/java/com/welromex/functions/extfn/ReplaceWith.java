package com.welromex.functions.extfn;

import java.util.function.BiFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.RegexFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * An extension function equivalent to {@code fn:replace(regex)}
 * except that the replacement is specified as a function (which can thus be a lambda-expression)
 * rather than as a string (with special characters having a special meaning in transformation).
 */
public class ReplaceWith extends RegexFunction {

    /**
     * Method defining whether a regular expression is allowed to match a zero-length string
     *
     * @return {@code false}.
     */

    protected boolean allowRegexMatchingEmptyString() {
        return false;
    }

    public StringValue call(XPathContext context, Sequence[] arguments)
            throws XPathException {


        StringValue arg0 = (StringValue) arguments[0].head();
        final StringValue input = (arg0 == null ? StringValue.EMPTY_STRING : arg0);

        // The three-argument form is widened to four with empty flags so the regex lookup always
        // finds a flags argument.
        if (arguments.length == 3) {
            Sequence[] extra = new Sequence[4];
            System.arraycopy(arguments, 0, extra, 0, 3);
            extra[3] = StringValue.EMPTY_STRING;
            arguments = extra;
        }

        FunctionItem arg2 = (FunctionItem) arguments[2].head();

        // The replacement function gets only the matched text; captured groups are not passed to
        // it. Its result must not be empty, or head() returns null.
        BiFunction<UnicodeString, UnicodeString[], UnicodeString> fn = (in, groups) -> {
            try {
                Sequence result = arg2.call(context, new Sequence[]{new StringValue(in)});
                return result.head().getUnicodeStringValue();
            } catch (XPathException e) {
                throw new UncheckedXPathException(e);
            }
        };

        // The regex is argument 1 with flags at argument 3. A regex that matches an empty string
        // is rejected, because allowRegexMatchingEmptyString returns false.
        RegularExpression re = getRegularExpression(arguments, 1, 3);

        try {
            return new StringValue(re.replaceWith(input.getUnicodeStringValue(), fn));
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }

}
