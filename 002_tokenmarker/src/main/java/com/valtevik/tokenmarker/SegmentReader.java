/*
 * Reader over the window of a Swing Segment from offset to offset+count in its array, copied in
 * bulk with arraycopy; pos counts the characters already read, and -1 is returned once all count
 * characters are used up.
 */
package com.valtevik.tokenmarker;

import java.io.Reader;

import javax.swing.text.Segment;

/**
 * A reader over the characters of a text segment.
 */
public class SegmentReader extends Reader {

  private final Segment segment;

  private int pos;

  public SegmentReader(Segment segment) {
    this.segment = segment;
  }

  @Override
  public int read(char[] cbuf, int off, int len) {
    if (len == 0) {
      return 0;
    }
    int n = Math.min(len, segment.count - pos);
    if (n <= 0) {
      return -1;
    }
    System.arraycopy(segment.array, segment.offset + pos, cbuf, off, n);
    pos += n;
    return n;
  }

  @Override
  public void close() {
  }
}
