package com.valtevik.tokenmarker;

/**
 * Thrown by a lexer that cannot go on with the text.
 */
public class LexerException extends Exception {

  /**
   * Fixed serialization id, since every Exception is Serializable.
   */
  private static final long serialVersionUID = 1L;
}
