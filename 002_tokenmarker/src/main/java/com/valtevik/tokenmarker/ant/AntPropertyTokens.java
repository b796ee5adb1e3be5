/*
 * Byte token ids for Ant property text; PROPERTY_TEXT is the only negative id, and the private
 * constructor blocks instances.
 */
package com.valtevik.tokenmarker.ant;

import ro.sync.syntaxhighlight.marker.Tokens;

public class AntPropertyTokens extends Tokens {

  public final static byte PROPERTY_START = 4;

  public final static byte PROPERTY_END = 5;

  public final static byte PROPERTY_NAME = 3;
  
  public final static byte COLON = 6;
  
  public final static byte REFERENCE = 7;

  public final static byte PROPERTY_TEXT = -1;

  private AntPropertyTokens() {
  }
}
