package com.valtevik.tokenmarker.js;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The JavaScript tokens defined by the corresponding token marker
 *
 */
public class JSTokens extends Tokens {
  /**
   * Values must stay distinct within this class; 25 is used for IDENTIFIER here.
   */
  public static final byte OPERATOR = 9;
  public static final byte BRACKET = 20;
  public static final byte SEMICOLON = 19;
  public static final byte COMMA = 21;
  public static final byte KEYWORD = 6;
    
  /**
   * Literal words such as true, false or null, kept apart from KEYWORD.
   */
  public static final byte RESERVED_LITERAL = 8;

  /**
   * Template string delimited by backticks.
   */
  public static final byte STRING_BACKTICK = 26;
  public static final byte STRING_DQ = 3; // a string starting with "
  public static final byte STRING_SQ = 4; // a string starting with '
  public static final byte REG_EXP = 24;
  
  /**
   * An XML entity reference appearing in script text.
   */
  public static final byte XML_ENTITY = 5;
  public static final byte MULTI_LINE_COMMENT = 1; // comment
  public static final byte SINGLE_LINE_COMMENT = 2; // comment
  
  public static final byte NUMBER = 11;
  public static final byte IDENTIFIER = 25;
}
