/*
 * Byte token ids for shell script highlighting, each one distinct.
 */
package com.valtevik.tokenmarker.shell;

import ro.sync.syntaxhighlight.marker.Tokens;

public class ShellTokens extends Tokens {
	public final static byte KEYWORD = 6;
	public final static byte COMMAND = 7;
	public final static byte IDENTIFIER = 8;
	public final static byte LABEL = 5;
	public final static byte OPERATOR = 9;
	public static final byte BRACKET = 20;
	public final static byte COMMENT = 1;
	/** The shebang line. */
	public final static byte SHEBANG = 2;
	/**
	 * PARAM_NUMBER and PARAMETER take separate ids, 11 and 12, so the two kinds stay apart.
	 */
	public final static byte PARAM_NUMBER = 11;
	public final static byte PARAMETER = 12;

	/** A string */
	public final static byte STRING = 3;

	/**
	 * STRING_RQ has its own id, 4, next to STRING at 3.
	 */
	public final static byte STRING_RQ = 4;
  }
