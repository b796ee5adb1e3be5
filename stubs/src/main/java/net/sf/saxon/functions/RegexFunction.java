// Stand-in for the engine's base of functions taking a regex and flags.
package net.sf.saxon.functions;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;

public abstract class RegexFunction extends SystemFunction {
    protected abstract boolean allowRegexMatchingEmptyString();

    protected RegularExpression getRegularExpression(Sequence[] args, int patternArg, int flagsArg) throws XPathException {
        Item flagsItem = args.length > flagsArg ? args[flagsArg].head() : null;
        String flags = flagsItem == null ? "" : flagsItem.getStringValue();
        int f = 0;
        for (char c : flags.toCharArray()) {
            switch (c) {
                case 'i': f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
                case 'm': f |= Pattern.MULTILINE; break;
                case 's': f |= Pattern.DOTALL; break;
                case 'x': f |= Pattern.COMMENTS; break;
                case 'q': f |= Pattern.LITERAL; break;
                default: throw new XPathException("Invalid character '" + c + "' in regular expression flags", "FORX0001");
            }
        }
        RegularExpression re;
        try {
            re = new RegularExpression(Pattern.compile(args[patternArg].head().getStringValue(), f));
        } catch (PatternSyntaxException e) {
            throw new XPathException("Invalid regular expression: " + e.getDescription(), "FORX0002");
        }
        if (!allowRegexMatchingEmptyString() && re.matches(StringView.of(""))) {
            throw new XPathException("The regular expression must not be one that matches a zero-length string", "FORX0003");
        }
        return re;
    }
}
