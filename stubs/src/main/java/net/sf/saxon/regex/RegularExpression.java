// Stand-in for the engine's compiled regular expression, on java.util.regex.
package net.sf.saxon.regex;

import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

public class RegularExpression {
    private final Pattern pattern;

    public RegularExpression(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean matches(UnicodeString input) {
        return pattern.matcher(input.toString()).matches();
    }

    public UnicodeString replaceWith(UnicodeString input, BiFunction<UnicodeString, UnicodeString[], UnicodeString> replacer) {
        Matcher m = pattern.matcher(input.toString());
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            UnicodeString[] groups = new UnicodeString[m.groupCount() + 1];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = m.group(i) == null ? StringView.of("") : StringView.of(m.group(i));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacer.apply(groups[0], groups).toString()));
        }
        m.appendTail(sb);
        return StringView.of(sb.toString());
    }
}
