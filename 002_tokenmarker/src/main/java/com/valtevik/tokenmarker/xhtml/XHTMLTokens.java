package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.xml.XMLTokens;

/**
 * The token types used by the XHTML lexer.
 */
public class XHTMLTokens extends XMLTokens {

  	/**
  	 * An HTML void tag.
  	 */
  	public static final byte XML_VOID_TAG = 17;


}
