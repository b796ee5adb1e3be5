/*
 * Reader that hands out the characters of a CharSequence in order: each read copies at most len of
 * them, advances pos, and returns -1 once pos has reached the end of the text.
 */
package com.valtevik.tokenmarker;

import java.io.Reader;

/**
 * A reader over a char sequence.
 */
public class CharSequenceReader extends Reader {

  private final CharSequence text;

  private int pos;

  public CharSequenceReader(CharSequence text) {
    this.text = text;
  }

  @Override
  public int read(char[] cbuf, int off, int len) {
    if (len == 0) {
      return 0;
    }
    int n = Math.min(len, text.length() - pos);
    if (n <= 0) {
      return -1;
    }
    for (int i = 0; i < n; i++) {
      cbuf[off + i] = text.charAt(pos++);
    }
    return n;
  }

  @Override
  public void close() {
  }
}
