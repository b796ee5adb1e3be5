package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.xml.XMLTokens;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks JS event attributes such as onclick="..." and reports the quoted value as a script range.
 */
public class JSAttrActivationRule extends AbstractXMLActivationRule {
  protected static final byte S_XE_RECOGNIZED_OPEN_TAG = 1;
  protected static final byte S_XE_RECOGNIZED_ATTRIBUTE_NAME = 2;
  protected static final byte S_XE_RECOGNIZED_EQUALS_OPERATOR = 3;
  protected static final byte S_XE_ACTIVE_SQ = 4;
  protected static final byte S_XE_ACTIVE_DQ = 5;
  
  
  /**
   * Logger for logging.
   */
  protected static final Logger logger = LoggerFactory.getLogger(JSAttrActivationRule.class.getName());
  
  private String lastUpdatedOriginalTokenText;
  private byte lastUpdatedTokenId;
  /**
   * Tag name without the leading '<', used to check which event attributes apply to it; it is null
   * while in state 0.
   */
  private String lastOpenedTagName;
  
  @Override
  public boolean isStartTag(byte tokenID) {
		return super.isStartTag(tokenID) || tokenID == XHTMLTokens.XML_VOID_TAG;
	}
  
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
        //reset the name of the opened tag
        lastOpenedTagName = null;
        // <.....
        if (isStartTag(tokenId)) {
          // End tags, and tags whose token already ends with '>' and so has no attributes, are
          // skipped.
          if (tokenText.startsWith("</") || tokenText.endsWith(">")) {
            //is end tag or a tag with inline content (without attributes)
          } else {
            this.state = S_XE_RECOGNIZED_OPEN_TAG;
            //register the tag name
            lastOpenedTagName = tokenText.substring(1);
          }
        }
        break;
      case S_XE_RECOGNIZED_OPEN_TAG:
        // <elem -> Waiting for attribute name.
        if (tokenId == XMLTokens.ATTRIBUTE_NAME && 
            JSAttributesRecognizer.getInstance().isJSAttribute(lastOpenedTagName, tokenText)) {
          this.state = S_XE_RECOGNIZED_ATTRIBUTE_NAME;
        } else if (tokenId != XMLTokens.ATTRIBUTE_NAME && tokenId != XMLTokens.EQ
                   && tokenId != XMLTokens.ATTRIBUTE_VALUE_SQ && tokenId != XMLTokens.ATTRIBUTE_VALUE_DQ) {
          // Here only XML_TAG is re-examined as a new tag, while CSSInAttributeActivationRule uses
          // isStartTag instead.
          if (tokenId == XMLTokens.XML_TAG) {
            /*
             * Had a possible start in last tag name. 
             * It is not an attribute name 
             * but it may be another start tag.   
             */
            this.state = 0;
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
        } else if (tokenId == XMLTokens.XML_TAG) {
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
          pushback = true;
          this.state = 0;
        }
        break;
      case S_XE_ACTIVE_SQ:
      case S_XE_ACTIVE_DQ:

        final char ch = state == S_XE_ACTIVE_SQ ? '\'' : '"';
        // A string token of the matching kind that starts with the quote closes the value; it is
        // pushed back so the open-tag state sees it next.
        if ((tokenId == XMLTokens.ATTRIBUTE_VALUE_SQ && state == S_XE_ACTIVE_SQ)
            || (tokenId == XMLTokens.ATTRIBUTE_VALUE_DQ &&  state == S_XE_ACTIVE_DQ)) {
          //found string delimiter
          if (!isEmpty && tokenText.charAt(0) == ch) {
            //ends the activation regions
            pushback = true;
            this.state = S_XE_RECOGNIZED_OPEN_TAG;
          } else {
            //not yet
          }
        } else {
          // Any other token also ends the value and goes back to looking for attributes on the
          // same tag.
          pushback = true;
          this.state = S_XE_RECOGNIZED_OPEN_TAG;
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
  public int getActivationState() {
    //the state is active if we are inside the value of a JS event attribute
    final boolean isActive = state == S_XE_ACTIVE_SQ || state == S_XE_ACTIVE_DQ;
    // -1 is returned as the active state, and -2 means inactive.
    return isActive ? -1
               : -2;
  }
  
  @Override
  public ActivationRange[] getRanges() {
    ActivationRange[] ranges = null;
    if (lastUpdatedTokenId == XMLTokens.ATTRIBUTE_VALUE_DQ || lastUpdatedTokenId == XMLTokens.ATTRIBUTE_VALUE_SQ) {
      final int len = lastUpdatedOriginalTokenText.length();
      if (state == S_XE_ACTIVE_SQ || state == S_XE_ACTIVE_DQ) {
        final char ch = state == S_XE_ACTIVE_SQ ? '\'' : '"';
        int startWith = 0;
        int endWith = 0;
        if (len > 0 && ch == lastUpdatedOriginalTokenText.charAt(0)) {
          // Skip the first character
          startWith = 1;
        }
        // A one-character token such as a lone quote would otherwise be read as both start and
        // end; here startWith and endWith are equal, giving an empty range from 1 to 1.
        if (len > 1) {// not both delimiters on the same char
	        if (ch == lastUpdatedOriginalTokenText.charAt(len - 1)) {
	          endWith = len - 1;
	        } else {
	          endWith = len;
	        }
        } else {
        	endWith = startWith;
        }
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
  
}
