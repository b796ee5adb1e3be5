package com.valtevik.tokenmarker.activation;

/**
 * A part of a token, from <code>beginIndex</code> (inclusive) to <code>endIndex</code>
 * (exclusive).
 */
public class ActivationRange {

  public final int beginIndex;

  public final int endIndex;

  /**
   * Empty ranges are allowed: the tests expect [1, 1) for an empty part of an attribute value.
   */
  public ActivationRange(int beginIndex, int endIndex) {
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
  }

  @Override
  public String toString() {
    return "[" + beginIndex + ", " + endIndex + ")";
  }
}
