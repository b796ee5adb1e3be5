// Stand-in for the engine's comment instruction (content rules for comments).
package net.sf.saxon.expr.instruct;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

public class Comment {
    public static UnicodeString checkContentXSLT(UnicodeString content) {
        String comment = content.toString();
        int hh;
        while ((hh = comment.indexOf("--")) >= 0) {
            comment = comment.substring(0, hh + 1) + ' ' + comment.substring(hh + 1);
        }
        if (comment.endsWith("-")) {
            comment = comment + ' ';
        }
        return StringView.of(comment);
    }
}
