package com.valtevik.tokenmarker.json;

import com.valtevik.tokenmarker.LexerTokenMarker;

/**
 * The token marker for JSON files.
 *
 */
public class JSONLexerTokenMarker extends LexerTokenMarker {

  /**
   * Constructor.
   */
  public JSONLexerTokenMarker() {
    // False selects plain JSON; the schema marker passes true.
    super(new JSONLexer(false));
  }
}
