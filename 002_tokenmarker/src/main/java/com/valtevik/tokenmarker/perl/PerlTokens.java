/*
 * Gives the byte codes the Perl token marker assigns to separators, variable names, numbers,
 * keywords, functions, regular expressions, strings and comments, on top of those inherited from
 * Tokens.
 */
package com.valtevik.tokenmarker.perl;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The Perl tokens defined by the corresponding token marker
 *
 * 
 */
public class PerlTokens extends Tokens {
	// Separators
  public static final byte COMMA      = 21;
  public static final byte SEMICOLON  = 19;
  public static final byte BRACKET    = 20;
  public static final byte OPERATOR   = 9;
  
  // Identifiers
  public static final byte VAR_NAME      = 5;
  /**
   * NUMBER is 17 here, while JAVATokens uses 11.
   */
  public static final byte NUMBER        = 17;

  // General
  public static final byte KEYWORDS    = 6;
  public static final byte FUNCTIONS = 7;
  public static final byte REG_EXP = 8;
  
  // String
  public static final byte STRING_DQ = 3;
  public static final byte STRING_SQ = 4;

  // Comment
  public static final byte COMMENT    = 1;  
  }
