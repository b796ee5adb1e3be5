package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.activation.SingleTokenActivationRule;

/**
 * Activates the JavaScript lexer on the lines of fenced JavaScript code blocks ({@link MDTokens#CODE_BLOCK_JS}).
 */
public class JSActivationRule extends SingleTokenActivationRule {

  public JSActivationRule() {
    // Active on tokens with the JavaScript code block id, inactive on any other id.
    super(MDTokens.CODE_BLOCK_JS, "");
  }
}
