/*
 * Byte token ids for Python highlighting, all distinct; BRACKET 20, OPERATOR 9 and COMMENT 1 match
 * the values the PHP set uses.
 */
package com.valtevik.tokenmarker.python;

import ro.sync.syntaxhighlight.marker.Tokens;

public class PythonTokens extends Tokens {
    public static final byte BRACKET = 20;
    public final static byte OPERATOR = 9;
    public final static byte KEYWORD = 6;
    public final static byte TYPE = 7;
    public final static byte IDENTIFIER = 8;
    public final static byte STRING_DQ = 3;
    public final static byte STRING_SQ = 4;
    public static final byte NUMBER = 5;
    /**
     * A comment.
     */
    public static final byte COMMENT = 1;
}
