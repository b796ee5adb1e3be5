package com.valtevik.tokenmarker;

/**
 * The state a lexer has reached at the end of a line, saved so that marking of the next line can
 * resume from it. Subclasses compare by value.
 */
public abstract class LexicalState implements Cloneable {

  @Override
  public LexicalState clone() {
    try {
      return (LexicalState) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen: this class implements Cloneable, so Object.clone does not throw here.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();
}
