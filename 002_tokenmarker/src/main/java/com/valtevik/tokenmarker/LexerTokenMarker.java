package com.valtevik.tokenmarker;

import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.activation.ActivationRule;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.Segment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.syntaxhighlight.marker.LineInfoTokens;
import ro.sync.syntaxhighlight.marker.PrimaryLineInfoTokens;
import ro.sync.syntaxhighlight.marker.SecondaryLineInfoTokens;
import ro.sync.syntaxhighlight.marker.Token;
import ro.sync.syntaxhighlight.marker.TokenInfo;
import ro.sync.syntaxhighlight.marker.TokenMarker;

/**
 * This token marker uses a primary lexer and optional secondary lexers to mark tokens.
 *
 */
public class LexerTokenMarker implements TokenMarker {

  /**
   * Whether nested (second level) syntax highlighting is enabled.
   */
  private static boolean ENABLE_SECOND_LEVEL = true;

  /**
   * The primary lexer that scans the text file.
   */
  private AbstractLexer pLexer;

  /**
   * The secondary lexers.
   */
  private AbstractLexer[] sLexers;

  /**
   * An array of special rules to handle secondary lexers
   */
  private ActivationRule[] rules;

  /**
   * Logger for this class.
   */
  @SuppressWarnings("null")
  private static final Logger logger = LoggerFactory.getLogger(LexerTokenMarker.class.getName());

  /**
   * Debug enabled
   */
  private boolean debugEnabled = logger.isDebugEnabled();

  /**
   * Token requested for both the first and the second level colorer.
   */
  protected static final byte ON_BOTH_LEVELS = 0;

  /**
   * Token requested only for first level colorer. Used only internally.
   */
  private static final byte ON_FIRST_LEVEL = 1;
  /**
   * Token requested only for second level colorer. Used only internally.
   */
  private static final byte ON_SECOND_LEVEL = 2;

  /**
   * Token id used when there is no secondary token.
   */
  protected static final byte NO_TOKEN = (byte) -1;


  // -Begin Non-static profile-structures
  /**
   * After markTokens finishes this field will hold a reference to the first token
   */
  private Token firstLevelFirstToken;

  /**
   * The count of tokens for first level tokenizer
   */
  private int firstLevelTokens = 0;

  /**
   * The last token in current tokens list, helper field for addToken-method
   */
  private Token firstLevelLastToken;

  /**
   * The current offset in current line
   */
  private int firstLevelOffsetInLine;

  /**
   * This array is indexed by line number and contains lexical state at the END of line with that number. This array is extended
   * when lines are inserted beyond current array length.
   */
  private LineInfoTokens[] flLineInfo;

  /**
   * Last processed line number
   */
  private int lastLine;

  /**
   * The number of lines in the colorer
   */
  private int length;

  /**
   * True if this colorer needs next line to be refreshed
   */
  private boolean nextLineRequested;

  // -Begin Non-static profile-structures for Second level

  /**
   * After markTokens (second round) finishes this field will hold a reference to the first token
   */
  private Token secondLevelFirstToken;

  /**
   * The count of tokens for secon level tokenizer
   */
  private int secondLevelTokens = 0;

  /**
   * Mark secondary tokens?
   */
  private boolean secondLevelActive = false;

  /**
   * The last token in current tokens list, helper field for addToken-method
   */
  private Token secondLevelLastToken;

  /**
   * The current offset in current line
   */
  private int secondLevelOffsetInLine;

  /**
   * This array is indexed by line number and contains the second level tokens of the line with that number. This array is extended
   * when lines are inserted beyond current array length.
   */
  private LineInfoTokens[] slLineInfo;

  /**
   * Growth factor for the line info arrays.
   */
  private static final double GROWTH_FACTOR = 1.5;

  /**
   * Implementation of LineInfoTokens
   */
  private static class LexicalLineInfo implements LineInfoTokens, FullLexicalState {
    private LexicalState primaryLexicalState = null;
    private LexicalState secondaryLexicalState = null;
    private byte[] ruleStates;
    private LineInfoTokens lineInfoTokens = null;
    private static final int HASH_CODE = 13;

    /**
     * The rule-state array exists only when there are rules. getRuleState then indexes it only
     * through rules.length, so a null array is never read.
     */
    public LexicalLineInfo(int rulesCount, LexicalState primaryLexicalState, LexicalState secondaryLexicalState, boolean includeSecondLevel) {
      if (rulesCount > 0) {
        ruleStates = new byte[rulesCount];
      }
      this.primaryLexicalState = primaryLexicalState;
      this.secondaryLexicalState = secondaryLexicalState;
      this.lineInfoTokens = (includeSecondLevel)?new SecondaryLineInfoTokens():new PrimaryLineInfoTokens();
    }

    /**
     * Equality compares only the lexical and rule states, not the tokens. markTokens relies on
     * this to tell whether a line's end state changed.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof LexicalLineInfo) {
        LexicalLineInfo other = (LexicalLineInfo)obj;
        return areEquals(this.primaryLexicalState, other.primaryLexicalState) &&
            areEquals(this.secondaryLexicalState, other.secondaryLexicalState) &&
            Arrays.equals(this.ruleStates, other.ruleStates);
      }
      return false;
    }

    private boolean areEquals(LexicalState l1, LexicalState l2) {
      boolean equals = false;
      if (l1 == null && l2 == null) {
        equals = true;
      } else if (l1 != null && l2 != null) {
        equals = l1.equals(l2);
      }
      return equals;
    }

    @Override
    public int hashCode() {
      // The hash is constant because equals depends on mutable state. It stays consistent with
      // equals whatever the fields hold.
      return HASH_CODE;
    }

    @Override
    public String toString() {
      return "{ pState = " + primaryLexicalState + ", sState = " + secondaryLexicalState +
          ", rState = " + ((ruleStates == null)?"null":Arrays.asList(ruleStates)) + "}";
    }


    /**
     * Deep copy: the states, the rule array and the tokens are all copied, so changes made while
     * marking do not reach the clone.
     */
    @Override
    public LexicalLineInfo clone() {

      LexicalLineInfo clone = null;
      try {
        clone = (LexicalLineInfo)super.clone();

        if (this.primaryLexicalState != null) {
          clone.primaryLexicalState = this.primaryLexicalState.clone();
        }

        if (this.secondaryLexicalState != null) {
          clone.secondaryLexicalState = this.secondaryLexicalState.clone();
        }

        if (this.ruleStates != null) {
          clone.ruleStates = this.ruleStates.clone();
        }

        clone.lineInfoTokens = this.lineInfoTokens.clone();
      } catch (CloneNotSupportedException e) {

      }
      return clone;
    }

    @Override
    public byte[] getRuleStates() {
      return ruleStates;
    }

    /**
     * Getters return copies, so a lexer working on the returned state cannot change the saved one.
     * Setters store the given object itself.
     */
    @Override
    public LexicalState getPrimaryLexicalState() {
      return primaryLexicalState == null ? null : primaryLexicalState.clone();
    }

    @Override
    public LexicalState getSecondaryLexicalState() {
      return secondaryLexicalState == null ? null : secondaryLexicalState.clone();
    }

    @Override
    public void setPrimaryLexicalState(LexicalState state) {
      this.primaryLexicalState = state;
    }

    @Override
    public void setSecondaryLexicalState(LexicalState state) {
      this.secondaryLexicalState = state;
    }

    @Override
    public int getSize() {
      return lineInfoTokens.getSize();
    }

    @Override
    public TokenInfo getTokenInfo(int n, TokenInfo toFill) {
      return this.lineInfoTokens.getTokenInfo(n, toFill);
    }

    @Override
    public void setLineTokens(TokenInfo[] lineTokens) {
      this.lineInfoTokens.setLineTokens(lineTokens);
    }

    @Override
    public void initFromToken(int n, Token start) {
      this.lineInfoTokens.initFromToken(n, start);
    }
  }

  /**
   * Disables or enables nested syntax highlighting for token markers created afterwards.
   *
   * @param disable <code>true</code> to disable nested syntax highlighting, otherwise <code>false</code>.
   */
  public static void disableNestedSyntaxHighlight(boolean disable) {
    ENABLE_SECOND_LEVEL = !disable;
  }

  /**
   * Get full lexical info for given line
   *
   * @param line the line number
   * @return line info with lexical info
   */
  private FullLexicalState getFullLexicalState(int line) {
    FullLexicalState state = null;
    LexicalLineInfo li = null;
    if (line >= 0 && flLineInfo != null) {
      li = (LexicalLineInfo)flLineInfo[line];

      if (li == null) {
        // Create new line info
        flLineInfo[line] = createNewLineInfo(false);
        li = (LexicalLineInfo)flLineInfo[line];
      }

      if (li != null) {
        state = li;
      }
    }
    if (debugEnabled) {
      logger.debug("GFLS For " + line + " LI: " + ( li != null ? li.hashCode() : "") + "  S: " + state);
    }

    return state;
  }

  /**
   * Creates a new line info.
   */
  private LineInfoTokens createNewLineInfo(boolean includeSecondLevel) {
    return new LexicalLineInfo(
        rules == null ? 0 : rules.length,
        pLexer.getInitialLexicalState(),
        pLexer.getInitialLexicalState(),
        includeSecondLevel
        );
  }

  /**
   * Get primary lexical state for given line
   *
   * @param lineIndex the line to fetch
   * @return lexical state of line
   */
  @Override
  public LexicalState getPrimaryLexicalState(int lineIndex) {
    LexicalState state  = pLexer.createLexicalState();
    FullLexicalState fstate = getFullLexicalState(lineIndex);
    if (fstate != null) {
      state = fstate.getPrimaryLexicalState();
    }
    return state;
  }

  /**
   * Set lexical state in a certain line
   *
   * @param lineIndex       the line number
   * @param lexicalState    state value to set
   */
  @Override
  public void setPrimaryLexicalState(int lineIndex, LexicalState lexicalState) {
    if (lineIndex < flLineInfo.length) {
      if (flLineInfo[lineIndex] == null) {
        flLineInfo[lineIndex] = createNewLineInfo(false);
      }

      if (debugEnabled) {
        logger.debug("Saving primary state for line: " + lineIndex + " in " + flLineInfo[lineIndex].hashCode() + " - " + lexicalState);
      }
      // Set lexical state
      ((LexicalLineInfo)flLineInfo[lineIndex]).setPrimaryLexicalState(lexicalState);
    }
  }

  /**
   * Constructor.
   *
   * @param primaryLexer       The primary lexer that scans the text file
   * @param secondaryLexers    The secondary lexers (or <code>null</code>).
   * @param rules              The activation rules of the secondary lexers (or <code>null</code>).
   */
  @SuppressWarnings("null")
  public LexerTokenMarker(AbstractLexer primaryLexer, AbstractLexer[] secondaryLexers, ActivationRule[] rules) {
    this.pLexer = primaryLexer;
    // The static flag is read only here, so changing it affects only markers built afterwards.
    // With it off, no secondary lexers or rules are kept at all.
    if (ENABLE_SECOND_LEVEL) {
      this.sLexers = secondaryLexers;
      this.rules = rules; // may be null
    }
  }

  /**
   * Constructor.
   *
   * @param primaryLexer       The primary lexer that scans the text file
   */
  public LexerTokenMarker(AbstractLexer primaryLexer) {
    this(primaryLexer, null, null);
  }

  /**
   * Parse current line.
   *
   * @param line
   *          The line.
   * @param lineIndex
   *          The index of the line.
   */
  @SuppressWarnings("unused")
  protected void markTokensImpl(CharSequence line, int lineIndex) {
    if (debugEnabled) {
      logger.debug("==================================================");
      logger.debug("Tokeninzing line " + lineIndex + ": '" + line + "'");
    }

    Reader reader = createCharSequenceReader(line);
    pLexer.reset(reader);
    // Lexing starts from the state saved at the end of the previous line. For line 0 the index is
    // -1, so getFullLexicalState returns null and a fresh state from createLexicalState is used.
    pLexer.setLexicalState(getPrimaryLexicalState(lineIndex - 1));

    if (debugEnabled) {
      logger.debug("Intializing state " + getPrimaryLexicalState(lineIndex - 1) );
    }

    AbstractLexer sActiveLexer = null;

    if (sLexers != null) {
      for (int i = 0; i < sLexers.length; i++) {
        // sLexers and rules are parallel arrays. Rule i controls secondary lexer i, so rules must
        // be non-null and at least as long as sLexers whenever sLexers is set.
        rules[i].setRuleState(getRuleState(lineIndex - 1, i), lineIndex);
        int activationState = rules[i].getActivationState();
        // Any activation state other than -2 counts as active. The secondary lexer then resumes
        // the state saved at the end of the previous line. An inactive lexer starts fresh.
        if (activationState != -2) {
          sLexers[i].setLexicalState(getSecondaryLexicalState(lineIndex - 1));
          sActiveLexer = sLexers[i];
        } else {
          sLexers[i].setLexicalState(sLexers[i].createLexicalState());
        }
      }
    }

    int offset = 0;
    int lineLen = line.length();
    try {
      Symbol symbol = pLexer.yylex();
      while(symbol != null && offset < lineLen) {

        boolean slt = false;

        String tokenText = null;

        if (rules != null) {
          // We try to match rules only if we have any
          tokenText = line.subSequence(offset, offset + symbol.getLength()).toString();

          String trimmedTokenText = tokenText.trim();

          if (tokenText.length() > 0) {
            // Non zero length
            for (int i = 0; i < rules.length; i++) {
              rules[i].update(symbol.getTokenId(), tokenText, trimmedTokenText);
              int ruleState = rules[i].getActivationState();
              // Only the first active rule marks a token. Later rules are still updated so they
              // track every token, but they do not mark it again.
              if (ruleState != -2 && !slt) {
                slt = true;
                sActiveLexer = sLexers[i];

                // Split token if we have dialect specified
                ActivationRange[] ranges = rules[i].getRanges();
                if (ranges != null) {
                  int lastEndIndex = 0;
                  for (int r = 0; r < ranges.length; r++) {
                    int beginIndex = ranges[r].beginIndex;
                    int endIndex = ranges[r].endIndex;

                    // Text before a range is added as a second-level-only token with no secondary
                    // id. Example: ranges [3,7) and [9,12) in a 14-char token give 3 plain chars,
                    // the 4 marked chars, 2 plain chars, the 3 marked chars, then a last remainder
                    // of 2.
                    int remainder = beginIndex - lastEndIndex;
                    if (remainder > 0) {
                      if (debugEnabled) {
                        String remainderText = tokenText.substring(0, beginIndex);
                        logger.debug("Adding reminder '" + remainderText + "'");
                      }
                      addToken(remainder, symbol.getTokenId(),
                          NO_TOKEN, null, ON_SECOND_LEVEL);
                    }

                    String tokenPart = tokenText.substring(beginIndex, endIndex);

                    if (rules[i].useSavedLexicalState()) {
                      // With a saved state, -1 means the lexer keeps its current state. Any other
                      // value is the lexical state to resume. Without a saved state, the lexer
                      // always starts in state 0.
                      if (ruleState != -1) {
                        sActiveLexer.yybegin(ruleState);
                      }
                    } else {
                      sActiveLexer.yybegin(0);
                    }

                    markSecondaryTokens(sActiveLexer, tokenPart, symbol.getTokenId());

                    lastEndIndex = endIndex;
                  } // Ranges Cycle
                  // Add remainder
                  int remainder = tokenText.length() - lastEndIndex;
                  if (remainder > 0) {
                    if (debugEnabled) {
                      logger.debug("Adding last reminder " + tokenText);
                    }
                    addToken(remainder, symbol.getTokenId(),
                        NO_TOKEN, null, ON_SECOND_LEVEL);
                  }
                } else { // No ranges specified, mark the whole thing
                  if (rules[i].useSavedLexicalState()) {
                    if (ruleState != -1) {
                      sActiveLexer.yybegin(ruleState);
                    }
                  } else {
                    sActiveLexer.yybegin(0);
                  }
                  markSecondaryTokens(sActiveLexer, tokenText, symbol.getTokenId());
                }
              }
            }
          } else {
            if (debugEnabled) {
              logger.error("On line " + lineIndex + " found zero length token. Line content: |" + line + "|");
              logger.error("Symbol " + symbol.getTokenId() + " found at offset: " + offset);
            }
          }
          if (debugEnabled) {
            logger.debug("Adding token " + tokenText);
          }
        } // if rules != null

        offset += symbol.getLength();
        addToken(symbol.getLength(), symbol.getTokenId(), NO_TOKEN, null,
            slt ? ON_FIRST_LEVEL : ON_BOTH_LEVELS);
        if (!slt) {
          // Reset all active lexers to initail states
          if (sLexers != null) {
            // A token matched by no rule ends any embedded region, so every secondary lexer goes
            // back to its initial state.
            for (int i = 0; i < sLexers.length; i++) {
              sLexers[i].setLexicalState(sLexers[i].createLexicalState());
            }
          }
        }
        symbol = pLexer.yylex();
      } // End of WHILE

    } catch (IOException ioe) {
      logger.error("Should not get an IOException when marking tokens.");
    } catch (LexerException le) {
      // If the lexer fails, the rest of the line becomes one token with id 10, so the line is
      // still fully covered. No secondary lexer state is saved for it.
      addToken(lineLen - offset, (byte) 10, NO_TOKEN,
          null, ON_BOTH_LEVELS);
      sActiveLexer=null;
    } finally {
      // Save external lexer state
      setPrimaryLexicalState(lineIndex, pLexer.getLexicalState());
      if (debugEnabled) {
        logger.debug("-----------------SAVING STATES ------------");
        logger.debug("--- Secondary Active lexer => " + sActiveLexer);
      }
      if (rules != null) {
        for (int k = 0; k < rules.length; k++) {
          if (debugEnabled) {
            logger.debug("--- Rule State " + k + " => " + rules[k].getRuleState());
          }
          setRuleState(lineIndex, k, rules[k].getRuleState());
        }
      }
      // When no secondary lexer was active, a fresh state is stored. This keeps each stored state
      // compared by equals only against known values.
      if (sActiveLexer != null) {
        setSecondaryLexicalState(lineIndex, sActiveLexer.getLexicalState());
      } else {
        setSecondaryLexicalState(lineIndex, pLexer.createLexicalState());
      }
    }
  }

  /**
   * Creates a reader for the given char sequence.
   *
   * @param line The line char sequence.
   */
  private Reader createCharSequenceReader(CharSequence line) {
    Reader reader;
    if (line instanceof String) {
      reader = new StringReader((String) line);
    } else if (line instanceof Segment) {
      reader = new SegmentReader((Segment)line);
    } else {
      reader = new CharSequenceReader(line);
    }
    return reader;
  }

  /**
   * Mark secondary tokens.
   *
   * @param lexer             The lexer.
   * @param text              The text to parse using lexer.
   * @param primaryTokenId    The primary token id.
   */
  private void markSecondaryTokens(AbstractLexer lexer, String text, byte primaryTokenId)
      throws IOException {
    if (debugEnabled) {
      logger.debug("Mark secondary tokens: '" + text + "' - " + primaryTokenId);
    }
    Reader reader = new StringReader(text);
    // The state is captured before reset and set again afterwards, so the embedded lexer continues
    // from the state it had reached. Otherwise it would start over for each token piece.
    LexicalState ls = lexer.getLexicalState().clone();
    lexer.reset(reader);
    lexer.setLexicalState(ls);
    int soffset = 0;
    int textLen = text.length();
    try {
      Symbol ssymbol = lexer.yylex();
      while (ssymbol != null && soffset < textLen) {
        if (debugEnabled) {
          logger.debug("Adding SL Token: '" + text.substring(soffset, soffset + ssymbol.getLength()) + "'");
        }
        // A zero-length symbol would not advance soffset, and the loop would spin forever.
        if (ssymbol.getLength() == 0) {
          break;
        }
        soffset += ssymbol.getLength();
        addToken(ssymbol.getLength(), primaryTokenId, ssymbol.getTokenId(), lexer.getName(), ON_SECOND_LEVEL);
        ssymbol = lexer.yylex();
      }
    } catch (LexerException le) {
      // On error the rest of the piece is added as one secondary token with id 10, keeping the
      // second level's length equal to the text's.
      addToken(textLen - soffset, primaryTokenId,
          (byte) 10, lexer.getName(), ON_SECOND_LEVEL);
    }
  }

  /**
   * Get the state of a rule at the end of a given line
   *
   * @param lineIndex the line to fetch info for
   * @param ruleNumber the rule number
   * @return the state of the rule
   */
  private byte getRuleState(int lineIndex, int ruleNumber) {
    byte state = 0;
    FullLexicalState fstate = getFullLexicalState(lineIndex);
    if (fstate != null) {
      state = fstate.getRuleStates()[ruleNumber];
    }
    return state;
  }

  /**
   * Set a certain lexical rule state in a line
   *
   * @param lineIndex       the line to set the states for
   * @param ruleNumber    the rule state number in line info array
   * @param ruleState     the rule state value
   */
  private void setRuleState(int lineIndex, int ruleNumber, byte ruleState) {
    if (lineIndex < flLineInfo.length) {
      if (flLineInfo[lineIndex] == null) {
        flLineInfo[lineIndex] = createNewLineInfo(false);
      }
      ((LexicalLineInfo)flLineInfo[lineIndex]).getRuleStates()[ruleNumber] = ruleState;
    }
  }

  /**
   * Get the name of the primary lexer.
   */
  @Override
  public String getName() {
    return pLexer.getName();
  }

  /**
   * Get secondary lexical state for a certain line
   *
   * @param lineIndex the line number
   * @return the lexical state
   */
  private LexicalState getSecondaryLexicalState(int lineIndex) {
    LexicalState state = null;
    FullLexicalState fstate = getFullLexicalState(lineIndex);
    if (fstate != null) {
      state = fstate.getSecondaryLexicalState();
    } else {
      state = pLexer.createLexicalState();
    }
    return state;
  }

  /**
   * Sets the secondary lexical state in a certain line
   *
   * @param lineIndex the line number
   * @param lexicalState the lexical state
   */
  private void setSecondaryLexicalState(int lineIndex, LexicalState lexicalState) {
    if (lineIndex < flLineInfo.length) {
      if (flLineInfo[lineIndex] == null) {
        flLineInfo[lineIndex] = createNewLineInfo(false);
      }
      ((LexicalLineInfo)flLineInfo[lineIndex]).setSecondaryLexicalState(lexicalState);
    }
  }

  /**
   * @return <code>true</code> if is not equal the old state false otherwise.
   */
  private boolean computeIsNextLineRequested(FullLexicalState state, FullLexicalState oldState) {
    // A null current state only differs from a non-null old one. Two nulls need no refresh.
    boolean isNextLineRequested;
    if (state != null) {
      isNextLineRequested = !state.equals(oldState);
    } else {
      isNextLineRequested = oldState != null;
    }
    if (debugEnabled) {
      logger.debug("Next line requested: " + isNextLineRequested);
    }
    return isNextLineRequested;
  }

  /**
   * Add a token to token list for this line.
   *
   * @param length
   *          The token length.
   * @param id
   *          The token id.
   * @param sId
   *          The secundary token id.
   * @param sTokenMarkerName
   *          The secondary token marker name.
   * @param level
   *          The level(s) on which the token is added.
   */
  protected void addToken(int length, byte id, byte sId, String sTokenMarkerName, final byte level) {
    // Zero-length tokens are dropped, except id 127, which markTokens appends to end every token
    // list.
    if (length==0&&id!=(byte) 127) return;

    if (level!=ON_SECOND_LEVEL) {
      // ON_BOTH_LEVELS=0; ON_FIRST_LEVEL=1;
      if(firstLevelFirstToken == null) {
        firstLevelFirstToken = new Token(firstLevelOffsetInLine, length, id);
        firstLevelLastToken=firstLevelFirstToken;
      } else if(firstLevelLastToken==null) {
        firstLevelLastToken=firstLevelFirstToken;
        firstLevelLastToken.offsetInLine=firstLevelOffsetInLine;
        firstLevelLastToken.length=length;
        firstLevelLastToken.id=id;
      }
      // Last token exists but there's no next token
      else if(firstLevelLastToken.next == null) {
        firstLevelLastToken.next = new Token(firstLevelOffsetInLine, length, id);
        firstLevelLastToken = firstLevelLastToken.next;
      } else {
        // Reuse existing token
        firstLevelLastToken = firstLevelLastToken.next;
        firstLevelLastToken.offsetInLine = firstLevelOffsetInLine;
        firstLevelLastToken.length = length;
        firstLevelLastToken.id = id;
      }
      // The counts are later passed to initFromToken, so they must match the number of nodes in
      // use, not the list length.
      firstLevelTokens++;
    }

    if (level != ON_FIRST_LEVEL) {
      // ON_BOTH_LEVELS=0; ON_SECOND_LEVEL=2;
      if (secondLevelFirstToken == null) {
        secondLevelFirstToken = new Token(secondLevelOffsetInLine, length, id, sId, sTokenMarkerName);
        secondLevelLastToken=secondLevelFirstToken;
      } else if (secondLevelLastToken==null) {
        secondLevelLastToken=secondLevelFirstToken;
        secondLevelLastToken.offsetInLine=secondLevelOffsetInLine;
        secondLevelLastToken.length=length;
        secondLevelLastToken.id=id;
        secondLevelLastToken.sId=sId;
        secondLevelLastToken.sTokenMarkerName=sTokenMarkerName;
      }
      // Last token exists but there's no next token
      else if (secondLevelLastToken.next == null) {
        secondLevelLastToken.next = new Token(secondLevelOffsetInLine, length, id, sId, sTokenMarkerName);
        secondLevelLastToken = secondLevelLastToken.next;
      } else {
        // Reuse existing token
        secondLevelLastToken = secondLevelLastToken.next;
        secondLevelLastToken.offsetInLine = secondLevelOffsetInLine;
        secondLevelLastToken.length = length;
        secondLevelLastToken.id = id;
        secondLevelLastToken.sId = sId;
        secondLevelLastToken.sTokenMarkerName=sTokenMarkerName;
      }
      secondLevelTokens++;
      // Second-level tokens are only kept per line when at least one token came from a secondary
      // lexer.
      secondLevelActive = secondLevelActive || sTokenMarkerName != null;
    }
    // ON_BOTH_LEVELS=0; ON_SECOND_LEVEL=2; ON_FIRST_LEVEL=1;
    if (level != ON_SECOND_LEVEL) {
      firstLevelOffsetInLine += length;
    }
    if (level != ON_FIRST_LEVEL) {
      secondLevelOffsetInLine += length;
    }
  }

  @Override
  public void deleteLines(int index, int lines) {
    if (lines <= 0) {
      return;
    }
    // Lines after the deleted block shift up. The tail slots keep their old references, which lie
    // past length and are not read.
    int len = index + lines;
    length -= lines;
    System.arraycopy(flLineInfo, len, flLineInfo, index, flLineInfo.length - len);
    if (slLineInfo != null) {
      System.arraycopy(slLineInfo, len, slLineInfo, index, slLineInfo.length - len);
    }
  }

  private synchronized void ensureCapacity(int index) {
    if (flLineInfo == null) {
      flLineInfo = new LineInfoTokens[index + 1];
      if (sLexers != null && sLexers.length > 0) {
        slLineInfo = new LineInfoTokens[index + 1];
      }
    } else if (flLineInfo.length <= index) {
      // Growth example: index 9 gives (10 × 1.5 + 1) = 16 slots. The second-level array always
      // grows to the same size so indexes match.
      int newCapacity = (int)((index + 1) * GROWTH_FACTOR + 1.0);
      LineInfoTokens[] lineInfoN = new LineInfoTokens[newCapacity];
      System.arraycopy(flLineInfo, 0, lineInfoN, 0, flLineInfo.length);
      flLineInfo = lineInfoN;
      if (slLineInfo != null) {
        lineInfoN = new LineInfoTokens[newCapacity];
        System.arraycopy(slLineInfo, 0, lineInfoN, 0, slLineInfo.length);
        slLineInfo = lineInfoN;
      }
    }
  }

  /**
   * Gets the tokens for the first level, this tokens contain only the specific token IDs for this lexer.
   *
   * @param lineIndex      The line index.
   * @return the firstLevelLineTokens
   */
  @Override
  public final synchronized LineInfoTokens getFirstLevelLineTokens(int lineIndex) {
    return flLineInfo[lineIndex];
  }

  /**
   * Get length of this colorer
   *
   * @return line count
   */
  @Override
  public int getLineCount() {
    return length;
  }

  /**
   * Gets the second level tokens, this contains the primary tokens IDs and the secondary (sub) tokens IDs for this lexer.
   *
   * @param lineIndex the lineIndex to set
   * @return the secondLevelLineTokens. If null, use the first level tokens.
   */
  @Override
  public final synchronized LineInfoTokens getSecondLevelLineTokens(int lineIndex) {
    // Lines without second-level tokens fall back to the first-level ones.
    LineInfoTokens toReturn = slLineInfo != null && slLineInfo.length > lineIndex ? slLineInfo[lineIndex] : null;
    if (toReturn == null && flLineInfo.length > lineIndex) {
      toReturn = flLineInfo[lineIndex];
    }
    return toReturn;
  }

  @Override
  public void insertLines(int index, int numberOfLines) {
    if (numberOfLines <= 0) {
      return;
    }
    length += numberOfLines;
    // Capacity is ensured for length, not length - 1. This leaves one spare slot and keeps the
    // arraycopy below in range.
    ensureCapacity(length);
    int len = index + numberOfLines;
    // Existing lines move down by numberOfLines. The new slots are then cleared so they are
    // rebuilt with initial state on first use.
    System.arraycopy(flLineInfo, index, flLineInfo, len, flLineInfo.length - len);
    if (slLineInfo != null) {
      System.arraycopy(slLineInfo, index, slLineInfo, len, slLineInfo.length - len);
    }

    for (int i = 0; i < numberOfLines; i++) {
      flLineInfo[i + index] = null;
      if (slLineInfo != null) {
        slLineInfo[i + index] = null;
      }
    }
  }

  /**
   * Is next line marking required or not?
   *
   * @return <code>true</code> if next line is requested for refresh and false otherwise
   */
  @Override
  public boolean isNextLineRequested() {
    return nextLineRequested;
  }

  /**
   * Compute tokens for current line.
   *
   * @param line          The string builder containing text.
   * @param lineIndex     The line index.
   *
   * @return the first token for this line
   *
   */
  @Override
  public final synchronized Token markTokens(CharSequence line, int lineIndex) {
      // Lines must first be registered through insertLines. length counts lines, not array
      // capacity.
      if (lineIndex >= length) {
        throw new IllegalArgumentException("Tokenizing invalid line: " + lineIndex);
      }

      resetLineTokens();

      FullLexicalState oldState;
      oldState = getFullLexicalState(lineIndex);
      if (oldState != null) {
        // The old state is copied because markTokensImpl writes the new end-of-line state into the
        // same LexicalLineInfo object. Without the copy, computeIsNextLineRequested would compare
        // the object with itself and never request the next line.
        oldState = oldState.clone();
      }
      markTokensImpl(line, lineIndex);
      FullLexicalState state;
      state = getFullLexicalState(lineIndex);
      // Do not request next line again and again !
      if (lastLine != lineIndex || nextLineRequested == false) {
        nextLineRequested = computeIsNextLineRequested(state, oldState);
      }
      lastLine = lineIndex;
      // Closing token: zero length, id 127, on both levels. It is the one zero-length token
      // addToken keeps.
      addToken(0, (byte) 127, NO_TOKEN, null, ON_BOTH_LEVELS);
      return firstLevelFirstToken;
  }

  /**
   * Method called to reset current values in preparation for current line marking.
   */
  private void resetLineTokens() {
    // Clears the per-line token state. Without this, offsets and counts from the previous line
    // would carry over.
    firstLevelOffsetInLine = 0;
    secondLevelOffsetInLine = 0;
    firstLevelFirstToken=null;
    firstLevelLastToken=null;
    secondLevelFirstToken=null;
    secondLevelLastToken=null;
    firstLevelTokens=0;
    secondLevelTokens=0;
    secondLevelActive=false;
  }

  /**
   * Compute tokens for current line and initialize LineInfoTokens for this line.
   *
   * @param buffer          The string builder containing text.
   * @param lineIndex       The line index.
   *
   * @return firstLevelLineTokens
   *
   */
  @Override
  public final synchronized LineInfoTokens markTokensSync(CharSequence buffer, int lineIndex) {
    Token firstToken = markTokens(buffer, lineIndex);
    if (flLineInfo[lineIndex] == null) {
      flLineInfo[lineIndex] = createNewLineInfo(false);
    }
    // Fills this line's stored tokens from the list markTokens just built.
    flLineInfo[lineIndex].initFromToken(firstLevelTokens, firstToken);
    if (secondLevelActive) {
      if (slLineInfo[lineIndex] == null) {
        slLineInfo[lineIndex] = createNewLineInfo(true);
      }
      slLineInfo[lineIndex].initFromToken(secondLevelTokens, secondLevelFirstToken);
    }
    else if (slLineInfo != null) {
      slLineInfo[lineIndex] = null;
    }
    // Drops the list heads so the next line starts empty.
    resetLineTokens();
    return flLineInfo[lineIndex];
  }

  @Override
  public synchronized void resetLineCache() {
    // Leaves a single line holding only the closing id-127 token. The second-level array exists
    // only when secondary lexers are present.
    length = 1;
    flLineInfo = new LineInfoTokens[1];
    flLineInfo[0] = createNewLineInfo(false);
    flLineInfo[0].setLineTokens(new TokenInfo[] {new TokenInfo(0, 0, (byte) 127)});
    slLineInfo = sLexers == null || sLexers.length == 0 ? null : new LineInfoTokens[1];
  }

  /**
   * @return The name of all lexers that provide syntax highlight by this marker.
   */
  @Override
  public String[] getAllLexerNames() {
    List<String> names = new ArrayList<String>();
    names.add(getName());
    if (sLexers != null && sLexers.length > 0) {
      for (AbstractLexer lexer : sLexers) {
        names.add(lexer.getName());
      }
    }
    return names.toArray(new String[0]);
  }
}
