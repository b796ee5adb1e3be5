package com.valtevik.tokenmarker.xproc;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.xml.XMLTokens;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates XPath inside the values of the test, select and match attributes.
 */
public class XPathXProcActivationRule extends AbstractXMLActivationRule {

  /**
   * Have recognized a tag start.
   */
  protected static final byte S_XE_RECOGNIZED_OPEN_TAG = 1;
  
  /**
   * Have recognized an attribute name.
   */
  protected static final byte S_XE_RECOGNIZED_ATTRIBUTE_NAME = 2;
  
  /**
   * Have recognized the equals operator in an attribute list.
   */
  protected static final byte S_XE_RECOGNIZED_EQUALS_OPERATOR = 3;

  /**
   * Inside a single-quoted XPath attribute value.
   */
  protected static final byte S_XE_ACTIVE_SQ = 10;
  
  /**
   * Inside a double-quoted XPath attribute value.
   */
  protected static final byte S_XE_ACTIVE_DQ = 11;


  /**
   * Logger.
   */
  protected static final Logger logger = LoggerFactory.getLogger(
  		XPathXProcActivationRule.class.getName());
  
  /**
   * The original string for the last token type we updated.
   */
  private String lastUpdatedOriginalTokenText;
  
  /*
   * The token type for the last token we updated.
   */
  private byte lastUpdatedTokenId;

  /**
   * Runs the state machine over one token. Where a token ends a state but may start the next one,
   * possiblyPushedBack makes the loop run the same token again from the new state.
   */
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {

     lastUpdatedTokenId = tokenId;
     lastUpdatedOriginalTokenText = originalTokenText;

    String tokenText = trimmedTokenText;
    boolean isEmpty = tokenText.length()==0;
    boolean possiblyPushedBack = false;
    
    do {
    
    	if (logger.isDebugEnabled()) {
        logger.debug("Updating " + tokenId + " - '" + trimmedTokenText + "'\t in state " + state + 
          (possiblyPushedBack ? " (pushed back)" : ""));
      }
    	
    	possiblyPushedBack = false;
  
	    switch (state) {
	
	      case 0: // Default state
	        // Only opening tags start recognition; closing tags beginning with "</" are skipped.
	        if (isStartTag(tokenId) && !tokenText.startsWith("</")) {
	          state = S_XE_RECOGNIZED_OPEN_TAG;
	        }
	        break;
	        
	      case S_XE_RECOGNIZED_OPEN_TAG:
	        // Attribute names are matched exactly and case-sensitively against test, select and
	        // match.
	        if (tokenId==XMLTokens.ATTRIBUTE_NAME && ("test".equals(tokenText) || "select".equals(tokenText) || "match".equals(tokenText))) {
	        
	          // Have just hit an attribute name in an element that can accept XPath as a value.
	          state = S_XE_RECOGNIZED_ATTRIBUTE_NAME;
	        }
	  
	        else if (tokenId!=XMLTokens.ATTRIBUTE_NAME && tokenId!=XMLTokens.EQ && tokenId!=XMLTokens.ATTRIBUTE_VALUE_DQ && tokenId!=XMLTokens.ATTRIBUTE_VALUE_SQ) {
	          if (tokenId==XMLTokens.XML_TAG) {
	            state = 0;
	            // This tag token may itself open a new element, so it is run again from state 0.
	            possiblyPushedBack = true; // We might have found another opening tag
	          }
	          else {
	            state = 0;
	          }
	        }
	        break;
	      case S_XE_RECOGNIZED_ATTRIBUTE_NAME:
	      	if (tokenId==XMLTokens.EQ && "=".equals(tokenText)) {
	      	  state = S_XE_RECOGNIZED_EQUALS_OPERATOR;
	      	}
	      	else if (tokenId==XMLTokens.ATTRIBUTE_NAME && trimmedTokenText.length()==0) {
	      	  // Allow whitespace in attribute lists
	      	}
	        else if (tokenId==XMLTokens.XML_TAG) {
	          state = 0;
	          possiblyPushedBack = true; // We might have found another opening tag
	        }
	        else {
	          state = 0;
	        }
	        break;
	        
	      case S_XE_RECOGNIZED_EQUALS_OPERATOR:
	        if (tokenId==XMLTokens.ATTRIBUTE_VALUE_SQ) {
	          state = S_XE_ACTIVE_SQ; // Have attribute content next
	        }
	        else if (tokenId==XMLTokens.ATTRIBUTE_VALUE_DQ) {
	          state = S_XE_ACTIVE_DQ; // Have attribute content next
	        }
	        else if (tokenId==XMLTokens.ATTRIBUTE_NAME && trimmedTokenText.length()==0) {
  	      	// Allow whitespace in attribute lists
  	      }
	        else { // Broken markup?  Use heuristics!
            // Anything other than a quoted value or blank space after "=" resets to state 0 and
            // runs the token again there.
            possiblyPushedBack = true;
            state = 0;
	        }
	        break;
	  
	      case S_XE_ACTIVE_DQ: 
	      	if (tokenId==XMLTokens.ATTRIBUTE_VALUE_DQ) {
	      	  // The inner check does nothing; any token of the same quote type keeps the rule
	      	  // active.
	      	  if (isEmpty || tokenText.charAt(0)=='"') {
	            // empty token on next line or quote away from end quote
	          }
	        }
	        else {
	          possiblyPushedBack = true;
	          // A token that is not the same value type ends the value; going back to the tag
	          // state and running it again lets later attributes in the same tag be picked up.
	          state = S_XE_RECOGNIZED_OPEN_TAG;
	        }
	        break;
	      case S_XE_ACTIVE_SQ: 
	        if (tokenId==XMLTokens.ATTRIBUTE_VALUE_SQ) {
	          if (isEmpty || tokenText.charAt(0)=='\'') {
	            // empty token on next line or quote away from end quote
	          }
	        }
	        else {
	          possiblyPushedBack = true;
	          state = S_XE_RECOGNIZED_OPEN_TAG;
	        }
	        break;
	      default:
	        logger.error("Illegal state.");
	    }
	
	    if (logger.isDebugEnabled()) {
	    	logger.debug("\t\t\t\t\t==> " + state);
	    }
	    
    } while (possiblyPushedBack);

  }

  @Override
  public int getActivationState() {
    // Active only while inside a quoted value of one of the three attributes.
    final boolean isActive = state==S_XE_ACTIVE_SQ || state==S_XE_ACTIVE_DQ;
    // -1 activates, -2 deactivates
    return isActive ? -1 : -2;
  }


  @Override
  public ActivationRange[] getRanges() {

    ActivationRange[] ranges = null;

    // This should be a character or string attribute
    if (lastUpdatedTokenId==XMLTokens.ATTRIBUTE_VALUE_DQ ||
    		lastUpdatedTokenId==XMLTokens.ATTRIBUTE_VALUE_SQ) {

      int len = lastUpdatedOriginalTokenText.length();
      if (state==S_XE_ACTIVE_SQ || state==S_XE_ACTIVE_DQ) { // in attr value

        // Strip any attribute quote from the range
        char ch = state==S_XE_ACTIVE_SQ ? '\'' : '"';
        // Quotes at either end are left out of the range. For the token "a/b" (five characters
        // with quotes) begin is 1 and end is 4, covering a/b.
        int beginIndex = len > 0 && ch==lastUpdatedOriginalTokenText.charAt(0) ? 1 : 0;
        // An empty token gives an empty range.
        int endIndex = len > 1 && ch==lastUpdatedOriginalTokenText.charAt(len-1) ? len-1 : len;

        // Only have valid ranges if begin and end indices are sane
        if (endIndex >= beginIndex) {
          ranges = new ActivationRange[1];
          ranges[0] = new ActivationRange(beginIndex, endIndex);
        }

      }

    }

    // An empty array is turned into null so callers only need a null check.
    if (ranges!=null && ranges.length==0) {
      ranges = null;
    }
    
    if (logger.isDebugEnabled()) {
    	logger.debug("Created ranges " + Arrays.toString(ranges));
    }

    return ranges;
  }


}
