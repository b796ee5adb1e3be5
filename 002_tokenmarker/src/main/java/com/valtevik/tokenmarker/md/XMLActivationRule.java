package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.activation.SingleTokenActivationRule;

/**
 * Activates the XML lexer on XML, inline or in fenced code blocks ({@link MDTokens#XML_TAG}).
 */
public class XMLActivationRule extends SingleTokenActivationRule {

  public XMLActivationRule() {
    // Active on tokens with the XML tag id, inactive on any other id.
    super(MDTokens.XML_TAG, "");
  }
}
