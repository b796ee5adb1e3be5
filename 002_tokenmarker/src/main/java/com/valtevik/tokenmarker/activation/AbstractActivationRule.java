package com.valtevik.tokenmarker.activation;

/**
 * Base of the activation rules: keeps the rule's state, one byte saved per line.
 */
public abstract class AbstractActivationRule implements ActivationRule {

  /**
   * The rule state.
   */
  protected byte state;

  /**
   * Called when marking of a line starts.
   */
  protected void setLine(int line) {
  }

  @Override
  public void setRuleState(byte state, int line) {
    this.state = state;
    // The line is passed after the state is restored, so an overriding setLine sees the restored
    // state.
    setLine(line);
  }

  @Override
  public byte getRuleState() {
    return state;
  }

  @Override
  public ActivationRange[] getRanges() {
    // null means the secondary lexer marks the whole last token.
    return null;
  }

  @Override
  public boolean useSavedLexicalState() {
    return true;
  }
}
