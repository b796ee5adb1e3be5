package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.activation.SingleTokenActivationRule;

/**
 * Activates the CSS lexer on the lines of fenced CSS code blocks ({@link MDTokens#CODE_BLOCK_CSS}).
 */
public class CSSActivationRule extends SingleTokenActivationRule {

  public CSSActivationRule() {
    // Active on tokens with the CSS code block id, inactive on any other id.
    super(MDTokens.CODE_BLOCK_CSS, "");
  }
}
