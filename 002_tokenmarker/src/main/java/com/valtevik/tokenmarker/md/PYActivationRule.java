package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.activation.SingleTokenActivationRule;

/**
 * Activates the Python lexer on the lines of fenced Python code blocks ({@link MDTokens#CODE_BLOCK_PY}).
 */
public class PYActivationRule extends SingleTokenActivationRule {

  public PYActivationRule() {
    // Active on tokens with the Python code block id, inactive on any other id.
    super(MDTokens.CODE_BLOCK_PY, "");
  }
}
