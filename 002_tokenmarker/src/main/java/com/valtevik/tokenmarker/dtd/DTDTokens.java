package com.valtevik.tokenmarker.dtd;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The DTD tokens defined by the corresponding token marker
 *
 * 
 */
public class DTDTokens extends Tokens {
    /**
     * Several values repeat across languages (COMMENT is 1, BRACKET is 20), so the same style slot
     * can be shared by markers.
     */
    public static final byte OPERATOR  = 9;
    public static final byte BRACKET   = 20;

    public static final byte PI        = 5;
    public static final byte KEYWORD1  = 6;
    public static final byte KEYWORD2  = 7;
    public static final byte KEYWORD3  = 8;
    /**
     * The XML header declaration, separate from other processing instructions.
     */
    public static final byte XML_HEADER = 16;
	public static final byte STRING_DQ = 3; // a string starting with "
	public static final byte STRING_SQ = 4; // a string starting with '
    
    public static final byte COMMENT   = 1; // normal comment
    /**
     * Shares value 2 with comment-like tokens in other markers, not with DTD comments.
     */
    public static final byte PARAM_ENTITY = 2; // parameter entities
    public static final byte DOCTYPE   = 12;
}
