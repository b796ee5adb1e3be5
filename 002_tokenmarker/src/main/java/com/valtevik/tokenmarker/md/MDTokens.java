/*
 * Declares the byte codes the Markdown token marker assigns to headings, lists, quotes, code,
 * links, rules, tables and emphasis, added to those inherited from Tokens.
 */
package com.valtevik.tokenmarker.md;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The MD tokens defined by the corresponding token marker
 *
 */
public class MDTokens extends Tokens {
	// Headers
	public static final byte HEADING1 = 1;
	/**
	 * Heading codes equal their level, from HEADING1 at 1 to HEADING6 at 6.
	 */
	public static final byte HEADING2 = 2;
	public static final byte HEADING3 = 3;
	public static final byte HEADING4 = 4;
	public static final byte HEADING5 = 5;
	public static final byte HEADING6 = 6;
	
	public static final byte LIST = 7;
	public static final byte QUOTE = 8;

	// Code
	public static final byte CODE_SPAN = 11;
	public static final byte CODE_BLOCK = 12;
	public static final byte CODE_BLOCK_JS = 13;
	public static final byte CODE_BLOCK_JAVA = 14;
	public static final byte CODE_BLOCK_CSS= 15;
	public static final byte CODE_BLOCK_PY= 16;
	public static final byte ANNOTATION = 17;
	public static final byte XML_COMMENT = 18;
	public static final byte XML_TAG = 19;
	public static final byte STRING = 20;
	
	public static final byte LINK = 22;
	public static final byte LINK_URL = 24;

	public static final byte HORIZONTAL_RULE = 26;

	/**
	 * Each non-empty mix of bold, italic and strike has its own code from 27 to 33: single styles
	 * take 27 to 29 and combinations 30 to 33, so BOLD_ITALIC_STRIKE is 33.
	 */
	public static final byte BOLD = 27;
	public static final byte BOLD_ITALIC = 30;
	public static final byte BOLD_STRIKE = 32;
	public static final byte BOLD_ITALIC_STRIKE = 33;

	public static final byte ITALIC = 28;
	public static final byte ITALIC_STRIKE = 31;
	
	public static final byte STRIKE = 29;

	public static final byte TABLE_SEP = 34;
	public static final byte EMOTICONS = 35;
}
