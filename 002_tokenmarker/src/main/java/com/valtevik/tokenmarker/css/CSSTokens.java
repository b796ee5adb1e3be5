package com.valtevik.tokenmarker.css;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The CSS tokens defined by the corresponding token marker
 *
 */
public class CSSTokens extends Tokens {
  /** a CSS selector (e.g. body) */
  public static final byte SELECTOR = 6;
  /** a class selector (e.g. .myclass) */
  public static final byte SELECTOR_CLASS = 14;
  /** an ID selector (e.g. #myid) */
  public static final byte SELECTOR_ID = 15;

  /** { or } */
  public static final byte BRACKET = 20;
  /** + . " * etc. */
  public static final byte OPERATOR = 9;

  /*
   * Define the "," separator used when the same rule applies to multiple
   * elements
   */
  public static final byte LIST_SEPARATOR = 21;

  /** CSS property name (e.g. background) */
  public static final byte PROPERTY = 5;
  /** CSS value value (e.g. #ffffff) */
  public static final byte VALUE = 7;
  /** CSS important annotation */
  public static final byte IMPORTANT = 19;

  /** String starting with double-quote */
  public static final byte STRING_DQ = 3;
  /** String starting with single-quote */
  public static final byte STRING_SQ = 4;

  /** a multi-line comment */
  public static final byte COMMENT = 1;
  /** XML-style comment */
  public static final byte COMMENT_XML = 2;

  /** CDATA start/end tag */
  public static final byte CDATA_XML = 11;

  /** an at-rule (e.g. @import) */
  public static final byte AT_RULE = 8;

  /**
   * Content that follows an at-rule name, kept apart from AT_RULE so the name and the rest can be
   * styled differently.
   */
  public static final byte AT_RULE_CONTENT = 16;
  
  /**
   * Parts of a media query; MEDIA_KEYWORD is for the keywords within it.
   */
  public static final byte MEDIA_PART = 12;
  public static final byte MEDIA_KEYWORD = 13;
  
  /**
   * A page pseudo-class following the page at-rule.
   */
  public static final byte PSEUDO_PAGE = 17;
}
