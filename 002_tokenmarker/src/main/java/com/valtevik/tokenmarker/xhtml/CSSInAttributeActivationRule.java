package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.xml.XMLTokens;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks a tag's style attribute across tokens, e.g. <p style="color:red">, and reports the quoted
 * value as a CSS range.
 */
public class CSSInAttributeActivationRule extends AbstractXMLActivationRule {
  protected static final byte S_XE_RECOGNIZED_OPEN_TAG = 1;
  protected static final byte S_XE_RECOGNIZED_ATTRIBUTE_NAME = 2;
  protected static final byte S_XE_RECOGNIZED_EQUALS_OPERATOR = 3;
  protected static final byte S_XE_ACTIVE_SQ = 10;
  protected static final byte S_XE_ACTIVE_DQ = 11;
  
  
  /**
   * Logger for logging.
   */
  protected static final Logger logger = LoggerFactory.getLogger(CSSInAttributeActivationRule.class.getName());
  
  /**
   * Raw text and id of the last token, kept so getRanges can work out offsets inside it.
   */
  private String lastUpdatedOriginalTokenText;
  private byte lastUpdatedTokenId;
  
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    lastUpdatedTokenId = tokenId;
    lastUpdatedOriginalTokenText = originalTokenText;
    
    final String tokenText = trimmedTokenText;
    boolean isEmpty = tokenText.length() == 0;
    boolean pushback = false;
    do {
      if (logger.isDebugEnabled()) {
        logger.debug("Updating " + tokenId + " - '" + trimmedTokenText + "'\t in state " + this.state + (pushback ? " (pushed back)" : ""));
      }
      pushback = false;
      switch (this.state) {
      case 0:
        // <.....
        if (isStartTag(tokenId)) {
          // Closing tags cannot carry attributes, so only opening tags start tracking.
          if (!tokenText.startsWith("</")) {
            this.state = S_XE_RECOGNIZED_OPEN_TAG;
          }
        }
        break;
      case S_XE_RECOGNIZED_OPEN_TAG:
        // <elem -> Waiting for attribute name.
        if (tokenId == XMLTokens.ATTRIBUTE_NAME && tokenText.equals("style")) {
          this.state = S_XE_RECOGNIZED_ATTRIBUTE_NAME;
        } else if (tokenId != XMLTokens.ATTRIBUTE_NAME && tokenId != XMLTokens.EQ
                   && tokenId != XMLTokens.ATTRIBUTE_VALUE_DQ && tokenId != XMLTokens.ATTRIBUTE_VALUE_SQ) {
          if (isStartTag(tokenId)) {
            /*
             * Had a possible start in last tag name. 
             * It is not an attribute name 
             * but it may be another start tag.   
             */
            this.state = 0;
            // The token is pushed back so that a new start tag is recognised in state 0.
            pushback = true;
          } else {
            this.state = 0;
          }
        }
        break;
      case S_XE_RECOGNIZED_ATTRIBUTE_NAME:
        // <elem<some-attr> ---> Waiting for the equals operator.
        if (tokenId == XMLTokens.EQ && "=".equals(tokenText)) {
          this.state = S_XE_RECOGNIZED_EQUALS_OPERATOR;
        } else if (tokenId == XMLTokens.ATTRIBUTE_NAME && trimmedTokenText.length() == 0) {
          // Ignore. At a whitespace.
        } else if (isStartTag(tokenId)) {
          /*
           * Had a possible start in last tag name. 
           * It is not an attribute name 
           * but a start tag.   
           */
          this.state = 0;
          pushback = true;
        } else {
          this.state = 0;
        }
        break;
      case S_XE_RECOGNIZED_EQUALS_OPERATOR:
        // <elem<some-attr> = ---> Waiting for the value of the attribute.
        if (tokenId == XMLTokens.ATTRIBUTE_VALUE_SQ) {
          this.state = S_XE_ACTIVE_SQ;
        } else if (tokenId == XMLTokens.ATTRIBUTE_VALUE_DQ) {
          this.state = S_XE_ACTIVE_DQ;
        } else if (tokenId == XMLTokens.ATTRIBUTE_NAME && trimmedTokenText.length() == 0) {
          // Ignore. Whitespace.
        } else {
          // Anything other than a quoted value ends the match; the token is pushed back so state 0
          // can check whether it starts a new tag.
          pushback = true;
          this.state = 0;
        }
        break;
      case S_XE_ACTIVE_SQ:
        // Any non-string token ends the quoted value; it is pushed back into the open-tag state so
        // more attributes on the same tag are still checked.
        if (tokenId != XMLTokens.ATTRIBUTE_VALUE_SQ) {
          pushback = true;
          this.state = S_XE_RECOGNIZED_OPEN_TAG;
        } else if (!isEmpty && tokenText.charAt(0) != '\'') {
        }
        break;
      case S_XE_ACTIVE_DQ:
        // Active dq.
        if (tokenId != XMLTokens.ATTRIBUTE_VALUE_DQ) {
          // Not a " - turn off the flag.
          pushback = true;
          this.state = S_XE_RECOGNIZED_OPEN_TAG;
        } else if (!isEmpty && tokenText.charAt(0) != '"') {
        }
        break;
      default:
        logger.error("Illegal state.");
      }
      if (logger.isDebugEnabled()) {
        logger.debug("\t\t\t\t\t" + "==> " + this.state);
      }
    } while(pushback);
  }
  
  @Override
  public ActivationRange[] getRanges() {
    ActivationRange[] ranges = null;
    // Ranges are only reported for string tokens that are seen while a value is active.
    if (lastUpdatedTokenId == XMLTokens.ATTRIBUTE_VALUE_DQ || lastUpdatedTokenId == XMLTokens.ATTRIBUTE_VALUE_SQ) {
      final int len = lastUpdatedOriginalTokenText.length();
      if (state == S_XE_ACTIVE_SQ || state == S_XE_ACTIVE_DQ) {
        final char ch = state == S_XE_ACTIVE_SQ ? '\'' : '"';
        int startWith = 0;
        int endWith = 0;
        // The delimiters are left out of the range. For example, with '"a:b"', len 5, the opening
        // quote gives startWith 1 and the closing quote gives endWith 4, so the range is 1 to 4.
        if (len > 0 && ch == lastUpdatedOriginalTokenText.charAt(0)) {
          // Skip the first character
          startWith = 1;
        }
        if (len > 1 && ch == lastUpdatedOriginalTokenText.charAt(len - 1)) {
          endWith = len - 1;
        } else {
          endWith = len;
        }
        // A lone quote is only the opening delimiter: the range is then empty, from 1 to 1.
        if (endWith >= startWith) {
          ranges = new ActivationRange[] {new ActivationRange(startWith, endWith),};
        }
      }
    } 
    
    if (ranges != null && ranges.length == 0) {
      ranges = null;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Created ranges " + Arrays.toString(ranges));
    }
    return ranges;
  }
  
  @Override
  public int getActivationState() {
    final boolean isActive = state == S_XE_ACTIVE_SQ || state == S_XE_ACTIVE_DQ;
    // 6 is returned as the active state, and -2 means inactive.
    return isActive ? 6
               : -2;
  }

	@Override
	public boolean isStartTag(byte tokenID) {
		// XML_VOID_TAG also counts as a start tag here, on top of the ones the superclass accepts.
		return super.isStartTag(tokenID) || tokenID == XHTMLTokens.XML_VOID_TAG;
	}
}
