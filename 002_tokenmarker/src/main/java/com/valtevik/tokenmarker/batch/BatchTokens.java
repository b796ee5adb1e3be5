package com.valtevik.tokenmarker.batch;

import ro.sync.syntaxhighlight.marker.Tokens;

/**
 * The tokens used by the Batch token marker.
 */
public class BatchTokens  extends Tokens {
  
  /**
   * Constant to use internally.
   */
  public static final byte COMMENT = 1;
  /**
   * Constant to use internally.
   */
  public static final byte STRING_DQ = 3;
  /**
   * Constant to use internally.
   */
  public static final byte PARAM_NUMBER = 4;
  /**
   * Constant to use internally.
   */
  public static final byte LABEL = 5;
  /**
   * Constant to use internally.
   */
  public static final byte KEYWORD = 6;
  /**
   * Constant to use internally.
   */
  public static final byte COMMAND = 7;
  
  /**
   * Constant to use internally.
   */
  public static final byte OPERATOR = 9;
  
  /**
   * Gap between 9 and 13: the values 2, 8 and 10–12 are not defined here. Any new constant must
   * avoid the ids already used by the Tokens base class.
   */
  public static final byte PARAMETER = 13;
  
}
