package com.valtevik.tokenmarker.activation;

import com.valtevik.tokenmarker.xml.XMLTokens;

/**
 * An XML-specific activation rule.
 */
public abstract class AbstractXMLActivationRule extends AbstractActivationRule {
  /**
   * Checks if the token id is the one of a start tag token.
   * 
   * @param tokenID The token id.
   * 
   * @return <code>true</code> if the token id is XML_TAG.
   */
  public boolean isStartTag(byte tokenID) {
	  // XML_TAG covers both the "<name" opening token and the closing ">" delimiter, so callers
	  // also compare the text.
	  return tokenID == XMLTokens.XML_TAG;
  }
}
