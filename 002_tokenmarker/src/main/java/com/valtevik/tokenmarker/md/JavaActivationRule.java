package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.activation.SingleTokenActivationRule;

/**
 * Activates the Java lexer on the lines of fenced Java code blocks ({@link MDTokens#CODE_BLOCK_JAVA}).
 */
public class JavaActivationRule extends SingleTokenActivationRule {

  public JavaActivationRule() {
    // Active on tokens with the Java code block id, inactive on any other id.
    super(MDTokens.CODE_BLOCK_JAVA, "");
  }
}
