package com.valtevik.tokenmarker.activation;

import com.valtevik.tokenmarker.xml.XMLTokens;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activation rule for XML edit sequences based on a start tag of a given
 * element having one of the given attribute values.<br/>
 * 
 */
public class AttributeBasedActivationRule extends AbstractXMLActivationRule {

  /**
   * The logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(AttributeBasedActivationRule.class.getName());

  /**
   * Target element attribute names.
   */
  private String[] attributeNames;

  /**
   * Target element attribute values.
   */
  private String[] attributeValues;

  /**
   * The open tag ignoring case, without the closing bracket.
   */
  private String openTag;

  /**
   * The start tag ignoring case.
   */
  private String startTag;

  /**
   * 
   * The constructor for <tt>AttributeBasedActivationRule</tt>.
   * 
   * @param elementName The name of the element where this activation rule should be used.
   * @param attributeNames The name(s) of the attributes used in the activation pattern.
   * @param attributeValues The expected value(s) of the specified attributes.
   */
  public AttributeBasedActivationRule(String elementName, String[] attributeNames,
      String[] attributeValues) {
    // The values are not lowercased here; they are lowercased when compared with the lowercased
    // token text below.
    this.attributeValues = attributeValues;
    // Lowercases the caller's array in place; the caller sees the changed names afterwards.
    for (int i = 0; i < attributeNames.length; i++) {
      attributeNames[i] = attributeNames[i].toLowerCase();
    }
    this.attributeNames = attributeNames;

    openTag = '<' + elementName;
    startTag = openTag + '>';
  }

  /**
   * <p>
   * Updating the state of this activation rule.
   * </p>
   */
  @Override
  public void update(byte tokenId, String originalTokenText, String trimmedTokenText) {
    String tokenText = trimmedTokenText;
    if (logger.isDebugEnabled()) {
      logger.debug("Updating " + tokenId + " - " + tokenText + " in state " + state);
    }

    // Token ids: XML_TAG tag delimiter, ATTRIBUTE_NAME, EQ operator, ATTRIBUTE_VALUE_DQ/SQ value.
    switch (state) {
    case 0:
      // "<name" means attributes may follow; "<name>" means no attributes, so editing activates on
      // the next token without any attribute check.
      if (isStartTag(tokenId) && openTag.equalsIgnoreCase(tokenText)) {
        state = S_RECOGNIZED_OPEN_TAG;
      } else if (isStartTag(tokenId) && startTag.equalsIgnoreCase(tokenText)) {
        state = S_ACTIVE_ON_NEXT_TOKEN;
      }
      break;

    case S_RECOGNIZED_OPEN_TAG:
      // Attribute names, values and "=" of other attributes keep the tag state; any other token,
      // such as "/>", leaves it.
      if (tokenId == XMLTokens.ATTRIBUTE_NAME && Arrays.asList(
          attributeNames).contains(tokenText.toLowerCase())) {
        state = S_RECOGNIZED_ATTRIBUTE_NAME;
      } else if (tokenId == XMLTokens.XML_TAG && ">".equals(tokenText)) {
        state = S_ACTIVE_ON_NEXT_TOKEN;
      } else if (tokenId != XMLTokens.ATTRIBUTE_NAME && tokenId != XMLTokens.EQ
          && tokenId != XMLTokens.ATTRIBUTE_VALUE_DQ && tokenId != XMLTokens.ATTRIBUTE_VALUE_SQ) {
        state = 0;
      }
      break;

    case S_RECOGNIZED_ATTRIBUTE_NAME:
      // The matched attribute name must be followed directly by "=", otherwise matching starts
      // over.
      if (tokenId == XMLTokens.EQ && "=".equals(tokenText)) {
        state = S_RECOGNIZED_EQUALS_OPERATOR;
      } else {
        state = 0;
      }
      break;

    case S_RECOGNIZED_EQUALS_OPERATOR:
      if (tokenId == XMLTokens.ATTRIBUTE_VALUE_DQ || tokenId == XMLTokens.ATTRIBUTE_VALUE_SQ) {
        boolean matched = false;
        for (int i = 0, len = attributeValues.length; i < len; i++) {
          // A substring test, so value "a" also matches an attribute value such as "'bar'"
          // including its quotes.
          if (tokenText.toLowerCase().contains(attributeValues[i].toLowerCase())) {
            matched = true;
            break;
          }
        }
        if (matched) {
          state = S_RECOGNIZED_ATTRIBUTE_VALUE;
        } else {
          state = 0;
        }
      } else {
        state = 0;
      }
      break;

    // Once a value matched, later attributes are allowed until the ">" that ends the start tag.
    case S_RECOGNIZED_ATTRIBUTE_VALUE:
      if (tokenId == XMLTokens.XML_TAG && ">".equals(tokenText)) {
        state = S_ACTIVE_ON_NEXT_TOKEN;
      } else if (tokenId != XMLTokens.ATTRIBUTE_NAME && tokenId != XMLTokens.EQ
          && tokenId != XMLTokens.ATTRIBUTE_VALUE_DQ && tokenId != XMLTokens.ATTRIBUTE_VALUE_SQ) {
        state = 0;
      }
      break;

    case S_ACTIVE_ON_NEXT_TOKEN:
      // No break: the token right after ">" is checked against the preserving ids at once.
      state = S_ACTIVE;
    case S_ACTIVE:
      // Only ids 0, COMMENT, ENTITY and CDATA keep the rule active; any other token drops back
      // to state 0.
      if (tokenId != XMLTokens.COMMENT && tokenId != 0
          && tokenId != XMLTokens.CDATA && tokenId != XMLTokens.ENTITY) {
        state = 0;
      }
      break;

    default:
      logger.error("Illegal state.");
    }
    if (logger.isDebugEnabled()) {
      logger.debug("--> " + state);
    }
  }

  /**
   * <p>
   * Gets the activation state.
   * </p>
   */
  @Override
  public int getActivationState() {
    // -1 means active and -2 inactive, the same convention as the other rules.
    return state == S_ACTIVE ? -1 : -2;
  }

  /**
   * Recognized the open tag.
   */
  private static final byte S_RECOGNIZED_OPEN_TAG = 1;

  /**
   * Recognized the attribute name.
   */
  private static final byte S_RECOGNIZED_ATTRIBUTE_NAME = 2;

  /**
   * Recognized the equals character then the value of the attribute is
   * expected.
   */
  private static final byte S_RECOGNIZED_EQUALS_OPERATOR = 3;

  /**
   * Recognized the attribute value.
   */
  private static final byte S_RECOGNIZED_ATTRIBUTE_VALUE = 4;

  /**
   * Activate XML editing on the next token.
   */
  private static final byte S_ACTIVE_ON_NEXT_TOKEN = 5;

  /**
   * XML editing is active.
   */
  private static final byte S_ACTIVE = 6;
}
