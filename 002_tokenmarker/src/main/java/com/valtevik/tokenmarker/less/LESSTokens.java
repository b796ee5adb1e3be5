package com.valtevik.tokenmarker.less;

import com.valtevik.tokenmarker.css.CSSTokens;

/**
 * The LESS tokens defined by the corresponding token marker
 *
 * 
 */
public class LESSTokens extends CSSTokens {
  /** less keywords @variables */
  public static final byte KEYWORD = 22;

  /** a single comment */
  public static final byte INLINE_COMMENT = 27;

  /** less inline function arguments */
  public static final byte PARAM_DECL = 24;
  /**
   * Use of a declared parameter, as opposed to its declaration.
   */
  public static final byte PARAM_USAGE = 25;

  /** less functions, mixins */
  public static final byte FUNCTION = 26;
}
