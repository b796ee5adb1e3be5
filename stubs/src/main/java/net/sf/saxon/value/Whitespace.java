// Stand-in for the engine's whitespace utilities.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.AtomicIterator;

public class Whitespace {

    private static boolean isWhite(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    public static String trim(String s) {
        if (s == null) {
            return null;
        }
        int start = 0;
        int end = s.length();
        while (start < end && isWhite(s.charAt(start))) {
            start++;
        }
        while (end > start && isWhite(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }

    public static UnicodeString trim(UnicodeString s) {
        return StringView.of(trim(s.toString()));
    }

    public static final int PRESERVE = 0;
    public static final int REPLACE = 1;
    public static final int COLLAPSE = 2;

    public static boolean isAllWhite(UnicodeString s) {
        return trim(s.toString()).isEmpty();
    }

    public static UnicodeString collapseWhitespace(UnicodeString s) {
        return normalizeWhitespace(s);
    }

    public static UnicodeString applyWhitespaceNormalization(int action, UnicodeString value) {
        switch (action) {
            case REPLACE:
                return StringView.of(value.toString().replaceAll("[\t\n\r]", " "));
            case COLLAPSE:
                return collapseWhitespace(value);
            default:
                return value;
        }
    }

    public static class Tokenizer implements AtomicIterator {
        private final String[] tokens;
        private int position = 0;

        public Tokenizer(UnicodeString input) {
            String s = trim(input.toString());
            this.tokens = s.isEmpty() ? new String[0] : s.split("[ \t\n\r]+");
        }

        @Override
        public StringValue next() {
            return position < tokens.length ? new StringValue(tokens[position++]) : null;
        }
    }

    public static UnicodeString normalizeWhitespace(UnicodeString s) {
        return StringView.of(trim(s.toString()).replaceAll("[ \t\n\r]+", " "));
    }
}
