// Stand-in for the engine's whitespace utilities.
package net.sf.saxon.value;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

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

    public static UnicodeString normalizeWhitespace(UnicodeString s) {
        return StringView.of(trim(s.toString()).replaceAll("[ \t\n\r]+", " "));
    }
}
