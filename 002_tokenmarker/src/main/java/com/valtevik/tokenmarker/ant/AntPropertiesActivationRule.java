/*
 * Recomputes the activation state and ranges from scratch on each token passed to update. The
 * getters return what the last update set.
 */
package com.valtevik.tokenmarker.ant;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;

public class AntPropertiesActivationRule extends AbstractXMLActivationRule {

  ActivationRange[] ranges = null;
  
  @Override
  public int getActivationState() {
    return state;
  }
  
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    // Resetting first means that an unmatched token id leaves state -2 and null ranges, with
    // nothing kept from the previous token.
    state = -2;
    ranges = null;
    switch (tokenId) {
      case AntPropertyTokens.PROPERTY_NAME:
      case AntPropertyTokens.PROPERTY_START:
        // Covers the text after its first character up to length minus one; for token text "abc"
        // (length 3) the range is (1, 2).
        ranges = new ActivationRange[] {new ActivationRange(1, originalTokenText.length() - 1)};
        // fall through to the property reference check
      case 0:
        // Reached by both cases above through fall-through, so a property token containing "${"
        // gets state -1 as well as its range.
        if (trimmedTokenText.contains("${")) {
          state = -1;
        }
        break;
      default:
        break;
    }
  }
  
  @Override
  public ActivationRange[] getRanges() {
    return ranges;
  }
}
