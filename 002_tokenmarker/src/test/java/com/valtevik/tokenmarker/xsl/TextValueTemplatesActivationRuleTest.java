/*
 * Feeds TextValueTemplatesActivationRule hand-made XML token sequences and checks where it is
 * active and which ranges it gives inside a text token. Text in braces is active after a
 * stylesheet with expand-text="yes", and not after one without it. The rule state moves from line
 * to line through getRuleState and setRuleState. The last test drives
 * ImbricationLevelStackOverLong directly: pushing, nesting, cloning and unwinding.
 */
package com.valtevik.tokenmarker.xsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Drives the rule with the ids the XML lexer gives: 6 tag, 7 attribute name, 9 '=', 3 attribute
 * value, 0 text.
 */
class TextValueTemplatesActivationRuleTest {

  /**
   * Tokens come in pairs of id then text, so an odd count fails on the missing text.
   */
  private static void feed(TextValueTemplatesActivationRule rule, Object... tokens) {
    for (int i = 0; i < tokens.length; i += 2) {
      String text = (String) tokens[i + 1];
      // Ids arrive as Integer through the varargs and are narrowed to byte; the text goes in both
      // raw and trimmed.
      rule.update(((Integer) tokens[i]).byteValue(), text, text.trim());
    }
  }

  @Test
  void activatesTemplatesInExpandTextBlocksAcrossLines() {
    TextValueTemplatesActivationRule rule = new TextValueTemplatesActivationRule();
    rule.setRuleState((byte) 0, 0);
    // In "a {1+2} b {x", "{1+2}" spans [2, 7) and the unclosed "{x" spans [10, 12), staying open
    // at line end.
    feed(rule, 6, "<xsl:stylesheet", 7, "version", 9, "=", 3, "\"3.0\"", 7, "expand-text", 9, "=", 3, "\"yes\"",
        6, ">", 6, "<xsl:template", 6, ">", 0, "a {1+2} b {x");
    assertEquals(-1, rule.getActivationState());
    assertEquals("[[2, 7), [10, 12)]", Arrays.toString(rule.getRanges()));
    assertEquals(1, rule.getImbricationStackSize(0));

    rule.setRuleState(rule.getRuleState(), 1);
    feed(rule, 0, "y} z");
    assertEquals(-1, rule.getActivationState());
    assertEquals("[[0, 2)]", Arrays.toString(rule.getRanges()));
    feed(rule, 6, "</xsl:template>");
    rule.setRuleState(rule.getRuleState(), 2);
    // Text with no braces is inactive and has no ranges.
    feed(rule, 0, "plain");
    assertEquals(-2, rule.getActivationState());
    assertNull(rule.getRanges());

    // Even at a far line index with the carried state, braces are active again.
    rule.setRuleState(rule.getRuleState(), 200);
    feed(rule, 0, "{far}");
    assertEquals(-1, rule.getActivationState());
  }

  @Test
  void noTemplatesWithoutExpandText() {
    TextValueTemplatesActivationRule rule = new TextValueTemplatesActivationRule();
    rule.setRuleState((byte) 0, 0);
    // Version 2.0 with no expand-text leaves braces in text inactive.
    feed(rule, 6, "<xsl:stylesheet", 7, "version", 9, "=", 3, "\"2.0\"", 6, ">", 0, "a {1}");
    assertEquals(-2, rule.getActivationState());
  }

  @Test
  void imbricationStackNestsLevels() {
    ImbricationLevelStackOverLong stack = new ImbricationLevelStackOverLong(0);
    // Each level is pushed with an enabled flag and then deepened with increaseImbricationLevel.
    stack.addNewImbricationLevel(true);
    stack.increaseImbricationLevel();
    stack.addNewImbricationLevel(false);
    stack.increaseImbricationLevel();
    stack.increaseImbricationLevel();
    // The copy is taken before any unwinding, so it keeps both entries.
    ImbricationLevelStackOverLong copy = (ImbricationLevelStackOverLong) stack.clone();
    // The top entry was pushed with false, so the stack is disabled at level 2.
    assertFalse(stack.isEnabled());
    assertEquals(2, stack.getImbricationLevel().getLevel());
    stack.decreaseImbricationLevel();
    // Two decreases unwind the inner entry, leaving the first one, which was pushed with true.
    stack.decreaseImbricationLevel();
    assertTrue(stack.isEnabled());
    assertEquals(1, stack.getStackLen());
    // One more decrease leaves nothing active.
    stack.decreaseImbricationLevel();
    assertFalse(stack.isActive());
    assertEquals(2, copy.getStackLen());
  }
}
