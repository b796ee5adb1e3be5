// Stand-in for the engine's comment instruction (content rules for comments).
package net.sf.saxon.expr.instruct;

import net.sf.saxon.str.UnicodeString;

public class Comment {
    public static UnicodeString checkContentXSLT(UnicodeString content) {
        throw new UnsupportedOperationException("Comment.checkContentXSLT");
    }
}
