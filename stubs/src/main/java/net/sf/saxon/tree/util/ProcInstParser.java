// Stand-in for the engine's parser of pseudo-attributes in processing instructions.
package net.sf.saxon.tree.util;

public class ProcInstParser {
    public static String getPseudoAttribute(String content, String name) {
        int pos = 0;
        while (pos <= content.length() - 4) {
            int eq = content.indexOf('=', pos);
            if (eq < 0) {
                return null;
            }
            String key = content.substring(pos, eq).trim();
            int q = eq + 1;
            while (q < content.length() && Character.isWhitespace(content.charAt(q))) {
                q++;
            }
            if (q >= content.length()) {
                return null;
            }
            char quote = content.charAt(q);
            int end = content.indexOf(quote, q + 1);
            if (end < 0 || (quote != '"' && quote != '\'')) {
                return null;
            }
            if (key.equals(name)) {
                return content.substring(q + 1, end);
            }
            pos = end + 1;
        }
        return null;
    }
}
