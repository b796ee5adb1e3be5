/*
 * Declares the byte codes that the Java token marker assigns to each kind of Java token, added to
 * those inherited from Tokens; all values here are distinct.
 */
package com.valtevik.tokenmarker.java;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 *
 * The Java tokens defined by the corresponding token marker
 *
 *
 */
public class JAVATokens extends Tokens {
  public static final byte KEYWORD    = 6;
  public static final byte IDENTIFIER = 7;
  public static final byte LABEL      = 5;
  public static final byte OPERATOR   = 9;
  /**
   * DOT has its own code, 25, apart from OPERATOR at 9.
   */
  public static final byte DOT        = 25;
  public static final byte BRACKET    = 20;
  public static final byte COMMENT    = 1;
  public static final byte JAVA_DOC   = 2;
  public static final byte STRING     = 3;
  public static final byte CHAR       = 4;
  public static final byte NUMBER     = 11;

  // The ',' separator
  public static final byte COMMA      = 21;

  public static final byte JSP_MARKUP = 22;
}
