package com.valtevik.tokenmarker.c;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The tokens used by the C token marker.
 */
public class CTokens  extends Tokens {
	
	/**
	 * Constant to use internally.
	 */
	public static final byte STRING = 3;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte CHAR_LITERAL = 4;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte KEYWORD = 6;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte IDENTIFIER = 7;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte NUMBER = 8;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte OPERATOR = 9;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte BRACKET = 20;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte COMMA = 21;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte COLON = 25;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte SEMICOLON = 19;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte DOT = 22;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte THREE_DOTS = 24;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte COMMENT = 1;
	
	/**
	 * Constant to use internally.
	 */
	public static final byte LINE_COMMAND = 2;

}
