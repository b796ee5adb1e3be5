package com.valtevik.tokenmarker.sql;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The Tokens for SQL files (data types and the SQL commands)
 */
public class SQLTokens extends Tokens {
	/**
	 * Token ids for SQL; punctuation ids 19, 20, 21 match those used in PHPTokens.
	 */
	public static final byte KEYWORD = 6;
	public static final byte IDENTIFIER = 7;
	public static final byte OPERATOR = 9;

	/** A semicolon token. */
	public static final byte SEMICOLON = 19;
	/** The bracket. */
	public static final byte BRACKET = 20;
	/** The comma. */
	public static final byte COMMA = 21;
	/** The star. */
	public static final byte STAR = 25;
	/** A double-quoted string. */
	public static final byte STRING_DQ = 3;

	public static final byte STRING_SQ = 4;

	public static final byte NUMBER = 11;
	/**
	 * A comment.
	 */
	public static final byte COMMENT = 1;
	/**
	 * Single comment.
	 */
	public static final byte LINE_COMMENT = 2;
}
