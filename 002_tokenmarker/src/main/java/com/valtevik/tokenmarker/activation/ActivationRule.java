package com.valtevik.tokenmarker.activation;

/**
 * Decides, from the primary tokens, where a secondary lexer marks the text.
 */
public interface ActivationRule {

  /**
   * Restores the state saved at the end of the previous line before the line at
   * <code>line</code> is marked.
   */
  void setRuleState(byte state, int line);

  /**
   * @return the state to save at the end of the line.
   */
  byte getRuleState();

  /**
   * Advances the rule with the next primary token.
   */
  void update(byte tokenId, String originalTokenText, String trimmedTokenText);

  /**
   * @return -2 when inactive, -1 when active in the secondary lexer's current state, else the
   *         lexical state the secondary lexer starts in.
   */
  int getActivationState();

  /**
   * @return the parts of the last token the secondary lexer marks, or <code>null</code> for all
   *         of it.
   */
  ActivationRange[] getRanges();

  /**
   * @return whether the secondary lexer goes on from its saved state.
   */
  boolean useSavedLexicalState();
}
