/*
 * Byte ids for the XML token types, which activation rules compare against and XHTMLTokens
 * extends.
 */
package com.valtevik.tokenmarker.xml;

import ro.sync.syntaxhighlight.marker.Tokens;

public class XMLTokens extends Tokens {

  public static final byte ENTITY = 5;

  /**
   * An XML element.
   */
  public static final byte XML_TAG = 6;

  /**
   * A processing instruction.
   */
  public static final byte PI = 8;

  /**
   * The XML header.
   */
  public static final byte XML_HEADER = 16;

  /**
   * A comment.
   */
  public static final byte COMMENT = 1;

	/**
	 * Ids here are not declared in numeric order: they take 1 to 9, 11, 12 and 16, and XHTMLTokens
	 * adds 17, so a new id must avoid all of these.
	 */
	public static final byte CDATA = 11;

	public static final byte ATTRIBUTE_NAME = 7;
	public static final byte EQ				= 9;
	public static final byte ATTRIBUTE_VALUE_DQ = 3;
	public static final byte ATTRIBUTE_VALUE_SQ = 4;
	public static final byte DOCTYPE = 2;
	public static final byte DOCTYPE_INNER = 12;

}
