package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.AttributeBasedActivationRule;

/**
 * Activates the JavaScript lexer on the content of a script element whose type or language, if
 * given, is JavaScript.
 */
public class JSActivationRule extends AttributeBasedActivationRule {

  public JSActivationRule() {
    // A script without a type is active; "text/babel" and "application/json" match none of these
    // values.
    super("script", new String[] {"type", "language"},
        new String[] {"javascript", "ecmascript", "jscript", "module"});
  }
}
