// Stand-in for the engine's base of functions taking a regex and flags.
package net.sf.saxon.functions;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;

public abstract class RegexFunction extends SystemFunction {
    protected abstract boolean allowRegexMatchingEmptyString();

    protected RegularExpression getRegularExpression(Sequence[] args, int patternArg, int flagsArg) throws XPathException {
        throw new UnsupportedOperationException("RegexFunction.getRegularExpression");
    }
}
