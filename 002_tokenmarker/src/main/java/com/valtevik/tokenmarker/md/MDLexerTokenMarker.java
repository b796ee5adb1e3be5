/*
 * Sets up Markdown highlighting by handing the base token marker a new MDLexer together with five
 * embedded-language lexers and five activation rules.
 */
package com.valtevik.tokenmarker.md;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerTokenMarker;
import com.valtevik.tokenmarker.activation.ActivationRule;
import com.valtevik.tokenmarker.css.CSSLexer;
import com.valtevik.tokenmarker.java.JavaLexer;
import com.valtevik.tokenmarker.js.JSLexer;
import com.valtevik.tokenmarker.python.PythonLexer;
import com.valtevik.tokenmarker.xml.XMLLexer;

/**
 * Wrapper token marker for the MDLexer
 *
 */
public class MDLexerTokenMarker extends LexerTokenMarker {

  /**
   * Init inner lexers.
   */
  public MDLexerTokenMarker() {
    // Both arrays list the languages in the same order, JavaScript, XML, Java, Python and CSS;
    // each marker built gets fresh lexer and rule instances.
    super(new MDLexer(),
            new AbstractLexer[]{
              new JSLexer(false, true),
              new XMLLexer(false),
              new JavaLexer(),
              new PythonLexer(),
              new CSSLexer()
            },
            new ActivationRule[]{
              new JSActivationRule(),
              new XMLActivationRule(),
              new JavaActivationRule(),
              new PYActivationRule(),
              new CSSActivationRule()
            });
  }
}
