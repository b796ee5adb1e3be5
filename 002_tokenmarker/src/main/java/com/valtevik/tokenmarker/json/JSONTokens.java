/*
 * Lists the byte codes for JSON token kinds and then codes for JSON Schema keywords, extending
 * Tokens; the values are all distinct but not in declaration order, and 10, 11, 18 and 23 go
 * unused.
 */
package com.valtevik.tokenmarker.json;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The JSON tokens defined by the corresponding token marker
 *
 */
public class JSONTokens extends Tokens {
    /** Comma separator token  */
    public static final byte COMMA  = 21;
    
    public static final byte COLON  = 9;
    
    public static final byte BOOLEAN  = 6;
    public static final byte NULL  = 7;
    public static final byte NUMBER  = 8;

    public static final byte PROPERTY   = 3;
    public static final byte VALUE_DQ = 4; 
    public static final byte VALUE_SQ = 5;
    
    public static final byte MULTI_LINE_COMMENT = 1; // multi-line comment
    
    /* JSON Schema specific tokens */
    public static final byte SCHEMA = 12;
    /**
     * SCHEMA_COMMENT takes 2, a low value beside the general codes, while the other schema codes
     * run from 12 upward.
     */
    public static final byte SCHEMA_COMMENT = 2;
    public static final byte DEFINITIONS= 13;
    public static final byte ITEMS = 14;
    public static final byte PROPERTIES  = 15;
    public static final byte ANNOTATION  = 16;
    public static final byte TYPE  = 17;
    public static final byte CONDITIONAL  = 19;
    public static final byte PATTERN  = 20;
    public static final byte COMPOSITION = 22;
    public static final byte KEYWORDS = 24;
}
