// Stand-in for the engine's compiled regular expression.
package net.sf.saxon.regex;

import java.util.function.BiFunction;

import net.sf.saxon.str.UnicodeString;

public class RegularExpression {

    /**
     * The engine runs the regex in these methods, but in this stub each one throws.
     */
    public UnicodeString replaceWith(UnicodeString input, BiFunction<UnicodeString, UnicodeString[], UnicodeString> replacer) {
        throw new UnsupportedOperationException("RegularExpression.replaceWith");
    }

    public net.sf.saxon.tree.iter.AtomicIterator tokenize(UnicodeString input) {
        throw new UnsupportedOperationException("RegularExpression.tokenize");
    }

    public boolean matches(UnicodeString input) {
        throw new UnsupportedOperationException("RegularExpression.matches");
    }
}
