package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerTokenMarker;
import com.valtevik.tokenmarker.activation.ActivationRule;
import com.valtevik.tokenmarker.css.CSSLexer;
import com.valtevik.tokenmarker.java.JavaLexer;
import com.valtevik.tokenmarker.js.JSLexer;
import com.valtevik.tokenmarker.json.JSONLexer;
import com.valtevik.tokenmarker.php.PHPLexer;

/**
 * <code>LexerTokenMarker</code> for the web XML combo lexer.
 */
public class WebXMLLexerTokenMarker extends LexerTokenMarker {

	
	/**
	 * Creates a new <code>WebXMLLexerTokenMarker</code>.
   *
   * @param forHTML Whether this lexer is to be used by the HTML renderer.
	 */
	public WebXMLLexerTokenMarker(boolean forHTML) {
		// Same lexer and rule arrays as the PHP variant, kept in the same order so each rule stays
		// paired with its lexer; only the XHTML lexer flags differ.
		super(
			new XHTMLLexer(false, forHTML),
			new AbstractLexer[] {
				new CSSLexer(), 
				new CSSLexer(), 
				new JSLexer(false, true), 
				new JSLexer(false, true), 
				new JSONLexer(false), 
				new PHPLexer(), 
				new JavaLexer() 
			},
			new ActivationRule[] {
				new CSSActivationRule(),
				new CSSInAttributeActivationRule(),
				new JSActivationRule(),
				new JSAttrActivationRule(),
				new JSONActivationRule(), 
				new PHPActivationRule(),
				new JSPActivationRule() 
			}
		);
	}

}
