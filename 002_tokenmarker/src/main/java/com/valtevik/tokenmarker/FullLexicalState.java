package com.valtevik.tokenmarker;

/**
 * Everything saved at the end of a line: the primary and secondary lexical states and the states
 * of the activation rules.
 */
public interface FullLexicalState extends Cloneable {

  LexicalState getPrimaryLexicalState();

  LexicalState getSecondaryLexicalState();

  void setPrimaryLexicalState(LexicalState state);

  void setSecondaryLexicalState(LexicalState state);

  byte[] getRuleStates();

  /**
   * Redeclares clone as public, so a saved line state can be copied through this interface.
   */
  FullLexicalState clone();
}
