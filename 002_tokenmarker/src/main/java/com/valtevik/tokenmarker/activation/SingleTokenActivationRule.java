package com.valtevik.tokenmarker.activation;

/**
 * An activation rule based on single tokens with the given type
 */
public class SingleTokenActivationRule extends AbstractActivationRule {

    /**
     * The content of the token that triggers the activation/inactivation.
     */
    private String activationTokenText;

    /**
     * The id of the token that triggers the activation/inactivation.
     */
    private int activationTokenId;

    /**
     * The rule is active.
     */
    private static final byte S_ACTIVE = 1;

    /**
     * The constructor.
     * @param activationTokenId Id of the token that activates this rule.
     * @param activationTokenTextPrefix The prefix of the token that triggers activation.
     */
    public SingleTokenActivationRule(int activationTokenId, String activationTokenTextPrefix) {
      activationTokenText = activationTokenTextPrefix;
      this.activationTokenId = activationTokenId;
    }

    @Override
    public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
      String tokenText = trimmedTokenText;
      // Activation needs the id and the text prefix; once active, any token of the same id keeps
      // it active whatever its text.
      if (state == 0) {
        if (this.activationTokenId == tokenId && tokenText.startsWith(this.activationTokenText)) {
          state = S_ACTIVE;
        }
      } else if (this.activationTokenId != tokenId) {
        state = 0;
      }
    }
    
    @Override
    public int getActivationState() {
      return state == S_ACTIVE ? -1 : -2;
    }

}
