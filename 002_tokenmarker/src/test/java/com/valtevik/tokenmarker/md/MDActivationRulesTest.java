/*
 * Checks each Markdown activation rule against the token ids of all five languages, and that a
 * rule fed its own id on a new line, after a saved state is restored, stays active until a fence
 * annotation token ends it.
 */
package com.valtevik.tokenmarker.md;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.valtevik.tokenmarker.activation.ActivationRule;

class MDActivationRulesTest {

  @Test
  void eachRuleIsActiveOnTheIdOfItsLanguageAcrossLines() {
    ActivationRule[] rules = {new JSActivationRule(), new XMLActivationRule(), new JavaActivationRule(),
        new PYActivationRule(), new CSSActivationRule()};
    byte[] ids = {MDTokens.CODE_BLOCK_JS, MDTokens.XML_TAG, MDTokens.CODE_BLOCK_JAVA, MDTokens.CODE_BLOCK_PY,
        MDTokens.CODE_BLOCK_CSS};
    for (int r = 0; r < rules.length; r++) {
      ActivationRule rule = rules[r];
      for (byte id : ids) {
        // Resetting to state 0 before each id keeps one id's result from affecting the next.
        rule.setRuleState((byte) 0, 0);
        rule.update(id, "x", "x");
        assertEquals(id == ids[r] ? -1 : -2, rule.getActivationState());
      }
      byte endOfLine = rule.getRuleState();
      rule.setRuleState((byte) 0, 1);
      rule.update(MDTokens.ANNOTATION, "```", "```");
      // The state left by the annotation update is replaced with the byte saved at the end of the
      // first loop before the rule's own id is fed again.
      rule.setRuleState(endOfLine, 1);
      rule.update(ids[r], "  y", "y");
      assertEquals(-1, rule.getActivationState());
      // A fence annotation token turns the rule inactive again.
      rule.update(MDTokens.ANNOTATION, "```", "```");
      assertEquals(-2, rule.getActivationState());
    }
  }
}
