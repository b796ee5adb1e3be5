package com.valtevik.tokenmarker.activation;

/**
 * An XML-specific activation rule.
 */
public abstract class AbstractXMLActivationRule extends AbstractActivationRule {
  /**
   * Checks if the token id is the one of a start tag token.
   * 
   * @param tokenID The token id.
   * 
   * @return <code>true</code> if the token id is 6.
   */
  public boolean isStartTag(byte tokenID) {
	  // Token id 6 covers both the "<name" opening token and the closing ">" delimiter, so callers
	  // also compare the text.
	  return tokenID == 6;
  }
}
