package com.valtevik.tokenmarker.json;

import com.valtevik.tokenmarker.LexerTokenMarker;

/**
 * The token marker for JSON Schema files.
 */
public class JSONSchemaLexerTokenMarker extends LexerTokenMarker {

  /**
   * Constructor.
   */
  public JSONSchemaLexerTokenMarker() {
    // True turns on the JSON Schema specific tokens in the lexer.
    super(new JSONLexer(true));
  }
}
