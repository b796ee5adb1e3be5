// Stand-in for the engine's comment instruction (content rules for comments).
package net.sf.saxon.expr.instruct;

public class Comment {
    public static String checkContentXSLT(String comment) {
        int hh;
        while ((hh = comment.indexOf("--")) >= 0) {
            comment = comment.substring(0, hh + 1) + ' ' + comment.substring(hh + 1);
        }
        if (comment.endsWith("-")) {
            comment = comment + ' ';
        }
        return comment;
    }
}
