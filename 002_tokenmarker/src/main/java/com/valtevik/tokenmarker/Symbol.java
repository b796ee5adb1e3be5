package com.valtevik.tokenmarker;

/**
 * A token found by a lexer: its id and its length in characters.
 */
public class Symbol {

  private final byte tokenId;

  /**
   * In characters; the lexer tests require it above zero for every symbol.
   */
  private final int length;

  public Symbol(byte tokenId, int length) {
    this.tokenId = tokenId;
    this.length = length;
  }

  public byte getTokenId() {
    return tokenId;
  }

  public int getLength() {
    return length;
  }
}
