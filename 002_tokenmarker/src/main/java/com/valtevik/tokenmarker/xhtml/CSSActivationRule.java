package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.AttributeBasedActivationRule;

/**
 * Activates the CSS lexer on the content of a style element whose type, if given, is CSS.
 */
public class CSSActivationRule extends AttributeBasedActivationRule {

  public CSSActivationRule() {
    // A style tag without a type counts too, as "text/css" does; "text/less" does not.
    super("style", new String[] {"type"}, new String[] {"css"});
  }
}
