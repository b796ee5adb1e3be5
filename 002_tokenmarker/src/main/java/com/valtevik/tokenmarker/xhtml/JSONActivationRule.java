package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.AttributeBasedActivationRule;

/**
 * Activates the JSON lexer on the content of a script element whose type is JSON.
 */
public class JSONActivationRule extends AttributeBasedActivationRule {

  /**
   * The states of the base rule after a matching attribute value and after the end of the start
   * tag.
   */
  private static final byte S_RECOGNIZED_ATTRIBUTE_VALUE = 4;
  private static final byte S_ACTIVE_ON_NEXT_TOKEN = 5;

  public JSONActivationRule() {
    super("script", new String[] {"type"}, new String[] {"json"});
  }

  /**
   * A script start tag ends in the activating state only after a JSON type.
   */
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    byte before = state;
    super.update(tokenId, originalTokenText, trimmedTokenText);
    // The base rule also activates after a script start tag without a type; that is undone unless
    // a JSON type value came first or the rule was already active.
    if (state == S_ACTIVE_ON_NEXT_TOKEN && before != S_RECOGNIZED_ATTRIBUTE_VALUE
        && before != S_ACTIVE_ON_NEXT_TOKEN) {
      state = 0;
    }
  }
}
