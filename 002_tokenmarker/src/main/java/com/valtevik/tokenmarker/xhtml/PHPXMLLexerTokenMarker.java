/*
 * Builds the PHP plus XML token marker from an XHTML base lexer, seven embedded lexers and seven
 * activation rules.
 */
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
 * A {@link LexerTokenMarker} for the PHP and XML combined lexer.
 */
public class PHPXMLLexerTokenMarker extends LexerTokenMarker {

	/**
	 * Creates a new token marker for PHP + XML.
	 */
	public PHPXMLLexerTokenMarker() {
		// Matches WebXMLLexerTokenMarker except for the XHTML lexer arguments; both arrays keep
		// the same order, with the CSS rule beside the CSS lexer and the PHP rule beside the PHP
		// lexer.
		super(
			new XHTMLLexer(true, false),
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
