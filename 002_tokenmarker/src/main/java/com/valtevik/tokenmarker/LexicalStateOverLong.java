package com.valtevik.tokenmarker;

/**
 * A lexical state held in a long: the JFlex lexical state the lexer is in. Subclasses add the
 * fields their lexers carry from line to line.
 */
public class LexicalStateOverLong extends LexicalState implements Cloneable {

  /**
   * The lexer state.
   */
  protected long bits;

  @Override
  public boolean equals(Object obj) {
    // Requires the exact same class, so states of different subclasses holding equal bits stay
    // unequal.
    return obj != null && obj.getClass() == getClass() && ((LexicalStateOverLong) obj).bits == bits;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(bits);
  }

  @Override
  public String toString() {
    return "{ bits = " + bits + " }";
  }
}
