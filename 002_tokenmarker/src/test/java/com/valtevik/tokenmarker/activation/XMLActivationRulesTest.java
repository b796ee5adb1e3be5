/*
 * Tests the generic activation rules by feeding token id and text pairs and comparing the
 * activation state after each one, where -2 means inactive and -1 means active. Within a test,
 * later sequences reuse the same rule instance and go on from the state the previous sequence
 * left.
 */
package com.valtevik.tokenmarker.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.valtevik.tokenmarker.activation.SequenceActivationRule.SequencePart;
import com.valtevik.tokenmarker.activation.SequenceActivationRule.SequencePart.Match;

/**
 * Drives the rules with the ids the XML lexer gives: 6 tag, 7 attribute name, 9 '=', 3/4 attribute
 * value, 0 text, 1 comment.
 */
class XMLActivationRulesTest {

  /** Feeds "id text" pairs and returns the activation state after each, separated by spaces. */
  private static String feed(ActivationRule rule, Object... tokens) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < tokens.length; i += 2) {
      String text = (String) tokens[i + 1];
      // The trimmed text is made here, so a token like " ${x" reaches the rule both with and
      // without its leading space.
      rule.update(((Integer) tokens[i]).byteValue(), text, text.trim());
      sb.append(rule.getActivationState()).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  void attributeBasedRule() {
    ActivationRule rule = new AttributeBasedActivationRule("script", new String[] {"TYPE"},
        new String[] {"javascript"});
    // The listed name "TYPE" still matches "type". Activation starts on the token after ">", holds
    // over the text and the comment, and ends at "</script>".
    assertEquals("-2 -2 -2 -2 -2 -1 -1 -2",
        feed(rule, 6, "<script", 7, "type", 9, "=", 3, "\"text/javascript\"", 6, ">", 0, "a();", 1, "<!--x-->",
            6, "</script>"));
    // A type value of text/css leaves the rule inactive after ">".
    assertEquals("-2 -2 -2 -2 -2 -2", feed(rule, 6, "<script", 7, "type", 9, "=", 3, "\"text/css\"", 6, ">", 0, "a"));
    assertEquals("-2 -2 -2 -2", feed(rule, 6, "<SCRIPT", 7, "type", 6, ">", 0, "a"));
    // A start tag in one token with no attributes activates the text that follows.
    assertEquals("-2 -1", feed(rule, 6, "<script>", 0, "a"));
  }

  @Test
  void sequenceRuleWithAnyPartAndInactivation() {
    SequenceActivationRule rule = new SequenceActivationRule(
        new SequencePart[] {new SequencePart((byte) 6, "<style"), new SequencePart(), new SequencePart((byte) 6, ">")},
        new byte[] {0, 1}, new SequencePart((byte) 0, "STOP", Match.MATCH_CONTAINS));
    // The empty SequencePart stands for any run of tokens between "<style" and ">", so the
    // attribute tokens do not break the match; activation then holds over ids 0 and 1 and ends at
    // the tag "</style>".
    assertEquals("-2 -2 -2 -1 -1 -2", feed(rule, 6, "<style", 7, "media", 9, "=", 6, ">", 0, "p {}", 6, "</style>"));
    // The stop part matches "b stop" by containment even though its case differs, so that token
    // already reports -2.
    assertEquals("-2 -1 -1 -2", feed(rule, 6, "<style", 6, ">", 0, "a", 0, "b stop"));
  }

  @Test
  void sequenceRuleEndingWithAnyPart() {
    SequenceActivationRule rule = new SequenceActivationRule(
        new SequencePart[] {new SequencePart((byte) 7, "on", Match.MATCH_STARTS_WITH), new SequencePart()},
        new byte[] {3});
    // Activation starts on the token after "onclick", stays on over "=" and the value, and ends at
    // the tag token ">".
    assertEquals("-2 -1 -1 -2", feed(rule, 7, "onclick", 9, "=", 3, "\"f()\"", 6, ">"));
  }

  @Test
  void singleTokenRule() {
    ActivationRule rule = new SingleTokenActivationRule(0, "${");
    // The rule activates on " ${x", stays active on the next id-0 token, ends at id 6, and a later
    // plain "z" stays inactive.
    assertEquals("-2 -1 -1 -2 -2", feed(rule, 0, "a", 0, " ${x", 0, "y", 6, "<b", 0, "z"));
  }
}
