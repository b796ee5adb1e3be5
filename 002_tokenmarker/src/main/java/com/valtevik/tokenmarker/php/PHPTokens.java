/*
 * Defines byte token ids for PHP highlighting as constants on a Tokens subtype; each id here is
 * distinct, so a marker can tell every category apart by value alone.
 */
package com.valtevik.tokenmarker.php;

import ro.sync.syntaxhighlight.marker.Tokens;

public class PHPTokens extends Tokens {

	/**
	 * Punctuation ids 19, 20 and 21 sit apart from the lower range used for words, strings and
	 * comments.
	 */
	public static final byte SEMICOLON = 19;
	public static final byte BRACKET = 20;
	public static final byte COMMA = 21;
	/** A variable name */
	public static final byte VAR_NAME = 5;
	public static final byte OPERATOR = 9;
	/** Numbers */
	public static final byte NUMBER = 17;

	/**
	 * Instructions.
	 */
	public final static byte INSTRUCTIONS = 6;

	public final static byte MODIFIERS = 7;
	public final static byte OPERATORS = 8;
	public final static byte DECLARATIVES = 16;
	public final static byte PRIMITIVES = 13;

	/**
	 * A double-quoted string.
	 */
	public final static byte STRING_DQ = 3;
	public final static byte STRING_SQ = 4;

	/** A block comment. */
	public final static byte COMMENT = 1;
	/** Single comment */
	public static final byte LINE_COMMENT = 2;
	/** Unix like comment */
	public static final byte UNIX_COMMENT = 11;

	public static final byte PHP_MARKS = 12;
}
