package com.valtevik.tokenmarker.xsl;

import com.valtevik.tokenmarker.activation.AbstractXMLActivationRule;
import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.xml.XMLTokens;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextValueTemplatesActivationRule extends AbstractXMLActivationRule{
	
	/**
	 * State: recognized an 'xsl:stylesheet' or 'xsl:transform' start tag.
	 */
	final static byte S_RECOGNIZED_STYLESHEET = 1;

	/**
	 * State: recognized an 'xsl:stylesheet' tag with 'version' attribute.
	 */
	final static byte S_RECOGNIZED_STYLESHEET_VERSION = 2;

	/**
	 * State: recognized an 'xsl:stylesheet' tag with 'version' attribute and '='.
	 */
	final static byte S_RECOGNIZED_SV_EQ = 3;

	/**
	 * State: xslt version is 3.0.
	 */
	final static byte S_30_VERSION = 4;

	/**
	 * State: xslt version is different than 3.0.
	 */
	final static byte S_NO_30_VERSION = 5;

	/**
	 * State: encountered expand-text attribute.
	 */
	final static byte S_30_EXPAND_TEXT = 6;

	/**
	 * State: encountered '=' after expand-text attribute.
	 */
	final static byte S_30_EXPAND_TEXT_EQ = 7;

	/**
	 * State: encountered a valid expand-text attribute and text value template should be activated in the current context.
	 */
	final static byte S_ACTIVE_EXPAND_TEXT = 8;

	/**
	 * State: encountered an invalid expand-text attribute and text value template should be inactive in the current context.
	 */
	final static byte S_INACTIVE_EXPAND_TEXT = 9;
	
	
	/**
	 * Number of cells added each time the per-line arrays must grow.
	 */
	private final static byte EXTRA_CELLS = 20;
	
	/**
	 * One stack per line, holding the state reached at the end of that line.
	 */
	private ImbricationLevelStackOverLong[] imbrication = new ImbricationLevelStackOverLong[50];
	
	/**
	 * <code>true</code> if text within this line contains an opening TVT tag ( '{' without closing '}')
	 * on the last text token of this line. 
	 */
	private boolean[] finishTextWithOpenedTVT = new boolean[50];
	
	private int line = 0;
	private byte lastTokenId = 10;
	private String lastOriginalTokenText = "";
	
	private boolean addNewImbricationState = false;
	
	@Override
	protected void  setLine (int line) {
		this.line = line;
		// Must run before the line is indexed, since the line can be past the current array
		// length.
		ensureArraysSize();
		if (line > 0) {
			// Each line starts from a clone of the previous line's stack, so edits on this line
			// never alter the stored state of earlier lines.
			imbrication[line] = (imbrication[line -1] == null ?
				new ImbricationLevelStackOverLong(0):(ImbricationLevelStackOverLong)imbrication[line -1].clone());
		}else {
			imbrication[0] = new ImbricationLevelStackOverLong(0);
		}
	}
	
	/**
	 * @return The size of the imbrication stack for a token located at line <code>line</code>.
	 */
	int getImbricationStackSize(int line) {
		return imbrication[line].getStackLen();
	}
	
	/**
	 * Grow internal arrays if necessary.
	 */
	private void ensureArraysSize() {
		int len = this.imbrication.length;
		if (this.line >= len) {
			// The arrays grow by twenty cells, or up to the line when it lies further past the end.
			int newLen = Math.max(len + EXTRA_CELLS, this.line + 1);
			ImbricationLevelStackOverLong[] newImbrication = new ImbricationLevelStackOverLong[newLen];
			System.arraycopy(this.imbrication, 0, newImbrication, 0, len);
			this.imbrication = newImbrication;
			
			boolean[] newFinishTextWithOpenedTVT = new boolean[newLen];
			System.arraycopy(this.finishTextWithOpenedTVT, 0, newFinishTextWithOpenedTVT, 0, len);
			this.finishTextWithOpenedTVT = newFinishTextWithOpenedTVT; 
		}
	}
	
	private enum TAG_KIND{
		START_TAG_FULL,           // <a>
		START_TAG_EMPTY,          // <a ... />
		START_TAG_OPEN,           // <a ...
		START_TAG_END,            // >
		START_TAG_EMPTY_END,      // />
		END_TAG;                  // </...>
		
	}
	
	/**
	 * The checks run in order: bare '>' and '/>' first, then any self-closing tag, then end tags;
	 * a tag with no '>' is taken as an open start tag.
	 */
	private static TAG_KIND getTagKind(String tag) {
		TAG_KIND tagKind = TAG_KIND.START_TAG_OPEN;         // <a ...
		if (">".equals(tag)) {
			tagKind = TAG_KIND.START_TAG_END;               //  ( ... )>
		}else if ("/>".equals(tag)) {
			tagKind = TAG_KIND.START_TAG_EMPTY_END;         // ( ... )/>
		}else if (tag.endsWith("/>")) {                     
			tagKind = TAG_KIND.START_TAG_EMPTY;             // <a ... />
		}else if (tag.startsWith("</")) {                   
			tagKind = TAG_KIND.END_TAG;                     // </ ... >
		}else if (tag.endsWith(">")) {                      
			tagKind = TAG_KIND.START_TAG_FULL;              // <a>
		}
		
		return tagKind;
	}

	@Override
	public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
		lastTokenId = tokenId;
		lastOriginalTokenText = originalTokenText;
		
		ImbricationLevelStackOverLong imbricationStack = imbrication[line];
		
		// State machine over tokens: finds the stylesheet or transform start tag, its version and
		// expand-text attributes, and then tracks element nesting.
		switch (state) {
		case 0: {
			// The id compared here is XMLTokens.XML_TAG; XML_TAG in XQueryXPathTokens is 5, so the
			// two ids come from different numberings.
			if (XMLTokens.XML_TAG == tokenId) {
				TAG_KIND tagkind = getTagKind(trimmedTokenText);
				switch (tagkind) {
				case START_TAG_OPEN: {
					if ( trimmedTokenText.equals("<stylesheet") || trimmedTokenText.contains(":stylesheet") ||
							(trimmedTokenText.equals("<transform") || trimmedTokenText.contains(":transform"))) {
						state = S_RECOGNIZED_STYLESHEET;
					}
					break;
				}
				default: 	
				}
			}
			break;
		}
		case (S_RECOGNIZED_STYLESHEET): {
			// Attribute values and EQ are skipped here and ATTRIBUTE_NAME marks an attribute name;
			// any other token resets the machine to state 0.
			if (XMLTokens.ATTRIBUTE_VALUE_DQ == tokenId || XMLTokens.ATTRIBUTE_VALUE_SQ == tokenId || XMLTokens.EQ == tokenId) {
				/*
				 * Attribute values and '=' are skipped.
				 */
			}else 
			if (XMLTokens.ATTRIBUTE_NAME == tokenId) {        
				if ("version".equals(trimmedTokenText)) {
					state = S_RECOGNIZED_STYLESHEET_VERSION;
				}else if ("expand-text".equals(trimmedTokenText)) {
					state = S_30_EXPAND_TEXT;
				}
			}else {
				state = 0;
			}
			break;
		}
		case (S_RECOGNIZED_STYLESHEET_VERSION): {
			if (XMLTokens.EQ == tokenId) {
				state = S_RECOGNIZED_SV_EQ;
			}else {
				state = 0;
			}
			break;
		}
		case (S_RECOGNIZED_SV_EQ): {
			
			 /* We expect to see smth like
			  * 	 <  xsl:stylesheet [ws] version ws* = ws* "3.0" [ws] > 
			  *     	        <-------------------------------->
			  *     or 
			  *        <xsl:stylesheet...>
			  *          <-------------->
			  *          stylesheet header 
			  */
			switch (tokenId) {
			case XMLTokens.ATTRIBUTE_VALUE_DQ: {
				// Only the exact quoted text "3.0" counts; other spellings such as "3" go to
				// S_NO_30_VERSION.
				if ("\"3.0\"".equals(trimmedTokenText)) {
					state = S_30_VERSION;
				}else {
					state = S_NO_30_VERSION;
				}
				break;
			}
			case XMLTokens.ATTRIBUTE_VALUE_SQ: {
				if ("'3.0'".equals(trimmedTokenText)) {
					state = S_30_VERSION;
				}else {
					state = S_NO_30_VERSION;
				}
				break;
			}
			default: {
				state = 0;
			}			
			}
			break;
		}
		case (S_30_VERSION): {
			if (tokenId == XMLTokens.ATTRIBUTE_NAME) {
				if ("expand-text".equals(trimmedTokenText) || trimmedTokenText.endsWith(":expand-text")) {
					state = S_30_EXPAND_TEXT;
				}
			}
			break;
		}
		case (S_30_EXPAND_TEXT): {
			if (XMLTokens.EQ == tokenId) {
				state = S_30_EXPAND_TEXT_EQ;
			}else {
				state = 0;
			}
			break;
		}
		case (S_30_EXPAND_TEXT_EQ): {
			switch (tokenId) {
			case XMLTokens.ATTRIBUTE_VALUE_DQ: {
				if ("\"true\"".equals(trimmedTokenText) || "\"yes\"".equals(trimmedTokenText) 
						|| "\"1\"".equals(trimmedTokenText)) {
					state = S_ACTIVE_EXPAND_TEXT;
				}else {
					state = S_INACTIVE_EXPAND_TEXT;
				}
				// A new level is pushed at the next start tag only when the expand-text value
				// changes the activation already in force; with an empty stack only an inactive
				// value needs its own level.
				addNewImbricationState = imbricationStack.isActive() ? 
						(state == S_ACTIVE_EXPAND_TEXT) : (state == S_INACTIVE_EXPAND_TEXT);
				break;
			}
			case XMLTokens.ATTRIBUTE_VALUE_SQ: {
				if ("'true'".equals(trimmedTokenText) || "'yes'".equals(trimmedTokenText) 
						|| "'1'".equals(trimmedTokenText)) {
					state = S_ACTIVE_EXPAND_TEXT;
				}else {
					state = S_INACTIVE_EXPAND_TEXT;
				}
				addNewImbricationState = imbricationStack.isActive() ? 
						(state == S_ACTIVE_EXPAND_TEXT) : (state == S_INACTIVE_EXPAND_TEXT);
				break;
			}
			default: {
				state = 0;
			}
			}
			break;
		}
		case (S_ACTIVE_EXPAND_TEXT):
		case (S_INACTIVE_EXPAND_TEXT):
			/*
			 * Track element nesting: start tags increase the imbrication level, end tags decrease it.
			 */
			if (tokenId == XMLTokens.XML_TAG) { 
				
				TAG_KIND tagkind = getTagKind(trimmedTokenText);
				switch (tagkind) {
				/*
				 * Increase imbrication level if necessary
				 */
				case START_TAG_FULL:
				case START_TAG_END : {
					if (addNewImbricationState) {
						imbricationStack.addNewImbricationLevel(state == S_ACTIVE_EXPAND_TEXT);
					}else { 
						// The first start tag with an empty stack creates a level, and the next
						// line then raises it to one.
						if (!imbricationStack.isActive()) {
							imbricationStack.addNewImbricationLevel(state == S_ACTIVE_EXPAND_TEXT);
						}
						imbricationStack.increaseImbricationLevel();
					}
					addNewImbricationState = false;
					break;
				}
				/*
				 * Decrease imbrication level if necessary
				 */
				case END_TAG: {
					if (imbricationStack.isActive()) {
						imbricationStack.decreaseImbricationLevel();
					}
					// After a closing tag the state follows the enclosing entry; once the stack
					// empties it falls back to S_30_VERSION to look for expand-text again.
					if (imbricationStack.isActive()) {
						state = imbricationStack.isEnabled() ? S_ACTIVE_EXPAND_TEXT : S_INACTIVE_EXPAND_TEXT;
					}else {
						state = S_30_VERSION;
					}
					break;
				}
				default: { 
				}
				}
			}
		}
	}
	
	@Override
	public int getActivationState() {
		/*
		 * If we are inside a TVT activated block and this text may contain a valid TVT, activate the parser state for this line.
		 */
		int result = -2;
		// Activates only for token id 0 in an active block when the text holds a single brace or
		// the previous line ended inside an open template; -1 activates and -2 does not.
		if (state == S_ACTIVE_EXPAND_TEXT && lastTokenId == 0 
				&& (getIndexOf(lastOriginalTokenText, '{', 0) != -1 
					|| getIndexOf(lastOriginalTokenText, '}', 0) != -1
					|| (line > 0? finishTextWithOpenedTVT[line - 1] : false))) {
			/*
			 * Activate current state for this line test
			 */
			result = -1;
		}
		return result;
	}
	
	private final static Logger logger = LoggerFactory.getLogger(
			TextValueTemplatesActivationRule.class.getName());
	
	private static boolean isDoubled(String tokenText, char ch, int pos) {
		try {
			// The bounds check means charAt cannot go past the end, so the catch is only a guard.
			return (pos + 1 < tokenText.length() && tokenText.charAt(pos + 1) == ch);
		} catch (StringIndexOutOfBoundsException e) {
			logger.debug(e.getMessage());
			logger.debug("|" + tokenText + "| - Pos: " + pos + " - Len: " + tokenText.length());
			return false;
		}
	}
	
	/**
	 * Skips doubled braces: in "a{{b{c" searching for '{' returns 4, because "{{" stands for a
	 * literal brace.
	 */
	static int getIndexOf(String tokenText, char ch, int from) {
		int pos = tokenText.indexOf(ch, from);
		if (pos != -1 && isDoubled(tokenText, ch, pos)) {
			/*
			 * Looking for other occurrence of ch after two consecutive ch occurrence
			 */
			do {
				pos += 2;
				// pos may equal the length; indexOf from the end returns -1, which ends the loop.
				if (pos <= tokenText.length()) {
					pos = tokenText.indexOf(ch, pos);
				}else {
					pos = -1;
				}
			} while (pos != -1 && isDoubled(tokenText, ch, pos));
		}
		return pos;
	}

	@Override
	public ActivationRange[] getRanges() {
		List<ActivationRange> ranges = new ArrayList<ActivationRange>();
		/*
		 * Start of an activation range
		 */
		int start = getIndexOf(lastOriginalTokenText, '{', 0);
		/*
		 * End of the activation range (-1 = no end, or no valid start, or we ignore it)
		 */
		int end = getIndexOf(lastOriginalTokenText, '}', 0);
		/*
		 * Reset flag for this text line.
		 */
		this.finishTextWithOpenedTVT[line] = false;

		
		// For "a}b{c" the '}' comes first, so the range starts at 0 to cover text carried over
		// from an earlier template.
		if (start > end && end != -1) {
			/*
			 * We have an end with no start, start anyway in order to activate a 
			 * TVT-active state which will then be invalidated.
			 */
			start = 0;
		}
		
		// Text carried over from the previous line can open a range even when this line has no
		// braces.
		boolean possibleOpenTVT = (line > 0 ? this.finishTextWithOpenedTVT[line - 1] : false);
		if (start != -1 || end != -1 || possibleOpenTVT) {
			do {
				if (start == -1) {
					start = 0;
				}
				if (end == -1) {
					// A range with no closing brace runs to the end of the text and flags the line
					// so the next line continues it.
					end = lastOriginalTokenText.length();
					
					/*
					 * End with opened TVT
					 */
					this.finishTextWithOpenedTVT[line] = true;
				}else {
					// Makes the end exclusive so the '}' falls inside the range.
					end ++; 
				}
				/*
				 * Add a complete slice
				 */
				ranges.add(new ActivationRange(start, end));
				start = getIndexOf(lastOriginalTokenText, '{', end);
				if (start != -1) {
					end = getIndexOf(lastOriginalTokenText, '}', start);
				}
			}while (start != -1);
			
		}

		// Returns null rather than an empty array when nothing matched.
		return ranges.isEmpty() ? null : ranges.toArray(new ActivationRange[0]);
	}
	
	/**
	 * Convert a state value to a symbolic name.
	 */
	static String state2String(byte state) {
		String stateStr;
		switch (state) {
		case S_RECOGNIZED_STYLESHEET:
			stateStr = "S_RECOGNIZED_STYLESHEET";
			break;
		case S_RECOGNIZED_STYLESHEET_VERSION:
			stateStr = "S_RECOGNIZED_STYLESHEET_VERSION";
			break;
		case S_RECOGNIZED_SV_EQ:
			stateStr = "S_RECOGNIZED_SV_EQ";
			break;
		case S_30_VERSION:
			stateStr = "S_30_VERSION";
			break;
		case S_NO_30_VERSION:
			stateStr = "S_NO_30_VERSION";
			break;
		case S_30_EXPAND_TEXT:
			stateStr = "S_30_EXPAND_TEXT";
			break;
		case S_30_EXPAND_TEXT_EQ:
			stateStr = "S_30_EXPAND_TEXT_EQ";
			break;
		case S_ACTIVE_EXPAND_TEXT:
			stateStr = "S_ACTIVE_EXPAND_TEXT";
			break;
		case S_INACTIVE_EXPAND_TEXT:
			stateStr = "S_INACTIVE_EXPAND_TEXT";
			break;
		default:
			stateStr = "S_INITIAL";
		}
		return stateStr;
	}
}
