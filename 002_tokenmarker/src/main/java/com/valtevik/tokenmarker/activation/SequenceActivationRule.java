package com.valtevik.tokenmarker.activation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A state machine that advances through the token stream in order to verify the
 * activation/inactivation condition. The machine is instantiated with a main
 * sequence of SequencePart objects describing the desired tokens in the stream
 * to match in order to activate. If the sequence is matched then the rule stays
 * active as long as the following tokens are activation preserving tokens.<br/>
 * Then, with the rest of the tokens it waits until the activation sequence is
 * matched again.
 */
public class SequenceActivationRule extends AbstractXMLActivationRule {

  /**
   * The logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(SequenceActivationRule.class
      .getName());

  /**
   * A part of an activation or inactivation sequence.
   */
  public static class SequencePart {

    /**
     * The token id.
     */
    private byte tokenId;

    /**
     * The token text.
     */
    private String tokenText;

    /**
     * The match type.
     */
    private Match matchType;

    /**
     * Constructor.
     * 
     * @param tokenId   The token ID.
     * @param tokenText The token text.
     * @param matchType Match type; see the possible values of {@link Match}.
     */
    public SequencePart(byte tokenId, String tokenText, Match matchType) {
      this.tokenId = tokenId;
      this.tokenText = tokenText;
      // Text is only dereferenced by the text-matching types, so null text is logged here but
      // fails later with a null pointer in matches.
      if (matchType != Match.MATCH_ANY && matchType != Match.MATCH_ANY_WITH_ID && tokenText == null) {
        logger.error("Cannot hava a rule matching a string with null text.");
      }
      this.matchType = matchType;
    }

    /**
     * Constructor.
     * 
     * @param tokenId   The token ID.
     * @param tokenText The token text.
     */
    public SequencePart(byte tokenId, String tokenText) {
      this(tokenId, tokenText, Match.MATCH_EQUALS);
    }

    /**
     * Constructor. Default constructor
     */
    public SequencePart() {
      this((byte) 0, null, Match.MATCH_ANY);
    }

    /**
     * Constructor.
     * 
     * @param tokenId The token id.
     */
    public SequencePart(byte tokenId) {
      this(tokenId, null, Match.MATCH_ANY_WITH_ID);
    }

    /**
     * Constructor.
     * 
     * @param tokenId1 The token id.
     * @param tokenId2 An extra token id that is accepted as a match.
     */
    public SequencePart(byte tokenId1, byte tokenId2) {
      this(tokenId1, null, Match.MATCH_ANY_WITH_ID);
      // Set after the delegating call so it overrides the default of -1, which matches no token id
      // that a caller is likely to pass.
      alternativeTokenId = tokenId2;
    }

    /**
     * For debug purposes.
     * 
     * @return The token text.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return "SequencePart{ " + tokenId + " - " + tokenText + " - " + matchType + " }";
    }

    /**
     * Checks if the current sequence part matches.
     * 
     * @param tokenId   The token ID.
     * @param tokenText The token text.
     * 
     * @return <code>true</code> if match.
     */
    public boolean matches(byte tokenId, String tokenText) {
      boolean match = false;
      if (matchType == Match.MATCH_STARTS_WITH) {
        // Case-sensitive, unlike the equals and contains types.
        match = this.tokenId == tokenId && tokenText.startsWith(this.tokenText);
      } else if (matchType == Match.MATCH_EQUALS) {
        match = this.tokenId == tokenId && this.tokenText.equalsIgnoreCase(tokenText);
      } else if (matchType == Match.MATCH_ANY) {
        match = true;
      } else if (matchType == Match.MATCH_ANY_WITH_ID) {
        // With the single-id constructors the alternative stays -1, so only the primary id
        // matches.
        match = this.tokenId == tokenId || alternativeTokenId == tokenId;
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("MC " + this);
        }
        // Reached for MATCH_CONTAINS; both sides are lowercased, so this match ignores case.
        match = this.tokenId == tokenId && tokenText.toLowerCase().contains(this.tokenText.toLowerCase());
      }
      if (match && logger.isDebugEnabled()) {
        logger.debug(" -  match on " + this);
      }
      return match;
    }

    /**
     * Matching options.
     */
    public enum Match {
      /**
       * Activation token must match the FIRST N characters of some token.
       */
      MATCH_STARTS_WITH,

      /**
       * Activation token must match a COMPLETE token.
       */
      MATCH_EQUALS,

      /**
       * Match any token that CONTAINS the given token text.
       */
      MATCH_CONTAINS,

      /**
       * Do not verify any token text for this part of the activation sequence.
       */
      MATCH_ANY,

      /**
       * Do not verify the token text for this part of the activation sequence, 
       * but only the token id.
       */
      MATCH_ANY_WITH_ID
    }

    /**
     * An extra token id that is accepted as a match.
     */
    private byte alternativeTokenId = -1;
  }

  /**
   * The sequence of tokens as the activation rule.
   */
  private SequencePart[] activationSequence;

  /**
   * Array of activation preserving tokens.
   */
  private byte[] activationPreservatingTokens;

  /**
   * An inactivation sequence that can inactivate immediately the activation.
   */
  private SequencePart inactivationSequence;

  /**
   * Constructor.
   * 
   * @param activationSequence The activation tokens sequence.
   * @param activationPreservatingTokens The tokens that will not unactivate the rule.
   */
  public SequenceActivationRule(SequencePart[] activationSequence,
                                byte[] activationPreservatingTokens) {
    this.activationSequence = activationSequence;
    this.activationPreservatingTokens = activationPreservatingTokens;
    inactivationSequence = null;
  }

  /**
   * Constructor.
   * 
   * @param activationSequence The activation tokens sequence.
   * @param activationPreservatingTokens The tokens that will not unactivate the rule.
   * @param inactivationSequence Optional parameter: A sequence of one token which can unactivate
   * the rule.
   */
  public SequenceActivationRule(SequencePart[] activationSequence,
                                byte[] activationPreservatingTokens, SequencePart inactivationSequence) {
    this.activationSequence = activationSequence;
    this.activationPreservatingTokens = activationPreservatingTokens;
    this.inactivationSequence = inactivationSequence;
  }

  /**
   * Updates the activation state with the given token.
   */
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    String tokenText = trimmedTokenText;
    if (logger.isDebugEnabled()) {
      logger.debug("Update '" + tokenText + "' is active " + getActivationState());
    }

    // The inactivation part is checked before anything else, so it wins even when the token would
    // also advance or preserve the sequence.
    if (isInactivateSequencePart(tokenId, tokenText)) {
      reset();
    } else {
      // State equal to the sequence length means fully matched; a non-preserving token resets it
      // and is then tried again as the first part below.
      if (state == activationSequence.length) {
        boolean keepActive = false;
        for (int i = 0; i < activationPreservatingTokens.length; i++) {
          if (tokenId == activationPreservatingTokens[i]) {
            keepActive = true;
          }
        }
        if (!keepActive) {
          reset();
        }
      }

      // The state counts matched parts; for example with three parts, states 0 to 2 are partial
      // and 3 is active.
      if (state < activationSequence.length) {
        SequencePart sp = activationSequence[state];
        // A mismatch restarts at part 0 without retrying the current token against part 0.
        if (sp.matchType != SequencePart.Match.MATCH_ANY) {
          if (sp.matches(tokenId, tokenText)) {
            state++;
          } else {
            this.reset();
          }
        } else if (state + 1 == activationSequence.length) {
          // A MATCH_ANY last part matches any token.
          state++;
        } else {
          // We are in a MATCH_ANY. Let's see if it's worth it to check a part further.
          sp = activationSequence[state + 1];
          if (sp.matches(tokenId, tokenText)) {
            if (logger.isDebugEnabled()) {
              logger.debug("Moving to part after ANY.");
            }

            // It matched the next part. Let's continue.
            state += 2;
          }
        }
      }
    }
  }

  /**
   * Checks if the argument is an inactivation sequence part.
   * 
   * @param tokenId   The current token's id.
   * @param tokenText The current token's text.
   * 
   * @return <code>true</code> if an inactivation part matches, <code>false</code>
   * otherwise, or if no inactivation sequence part was set.
   */
  private boolean isInactivateSequencePart(byte tokenId, String tokenText) {
    return inactivationSequence != null && inactivationSequence.matches(tokenId, tokenText);
  }

  /**
   * After finding a mismatch, reset.
   */
  private void reset() {
    if (logger.isDebugEnabled()) {
      logger.debug("Resetting.");
    }
    state = 0;
  }

  /**
   * Whether this activation rule is active.
   */
  @Override
  public int getActivationState() {
    boolean isActive = state == activationSequence.length;
    if (logger.isDebugEnabled()) {
      logger.debug("Rule active: " + isActive);
    }
    return isActive ? -1 : -2;
  }
}
