/*
 * Gives each XQuery/XPath token kind a byte id as a constant on a subclass of Tokens. The class
 * has no state or methods, and no two of its constants share a value, so a token id maps to
 * exactly one name here.
 */
package com.valtevik.tokenmarker.xqueryxpath;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The class in which XQuery_XPath tokens are defined.
 */
public class XQueryXPathTokens extends Tokens {

	/**
	 * Special token types.
	 */
	public static final byte KEYWORD      = 6;
	public static final byte AXIS         = 7;
	public static final byte IDENTIFIER   = 8;
	public static final byte FUNCTION     = 16;
	public static final byte VARIABLE     = 14;
	public static final byte ATTRIBUTE_SELECTOR = 15;
	public static final byte ANNOTATION   = 26;

	/**
	 * Standard token types.
	 */
	public static final byte OPERATOR    = 9;
	public static final byte COMMENT     = 1;
	public static final byte PI          = 2;
	public static final byte NUMBER      = 11;
	public static final byte DELIMITER   = 12;
	public static final byte PRAGMA      = 13;
	public static final byte COMMA       = 21;
	public static final byte STAR        = 25;
	public static final byte SEMICOLON   = 19;
	public static final byte BRACKET     = 20;
	public static final byte STRING_DQ     = 3;
	public static final byte STRING_SQ     = 4;
	
	/**
	 * The ids here are not contiguous: 10, 18, 23 and 27 to 29 are unused, and XML_COMMENT and
	 * CDATA sit apart at 97 and 98.
	 */
	public static final byte STRING_CONSTRUCTOR = 30;
	public static final byte MAP_KEY  = 31;
	public static final byte XML_COMMENT = 97;
	public static final byte CDATA       = 98;
	public static final byte EQUAL        = 22;
	public static final byte XML_TAG      = 5;
	public static final byte XML_ATTRIBUTE= 17;
	public static final byte ATTRIBUTE_VALUE= 24;
	
}
