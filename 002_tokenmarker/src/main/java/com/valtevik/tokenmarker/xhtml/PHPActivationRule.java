package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.SequenceActivationRule;
import com.valtevik.tokenmarker.xml.XMLTokens;

/**
 * Activates the PHP lexer on PHP blocks, the processing instructions the XHTML lexer marks from
 * "&lt;?" to "?&gt;", over as many lines as they take.
 */
public class PHPActivationRule extends SequenceActivationRule {

  public PHPActivationRule() {
    // The reverse of the JSP rule: starts on "<?" and stops at a block beginning "<%", which stays
    // unmarked.
    super(new SequencePart[] {new SequencePart(XMLTokens.PI, "<?", SequencePart.Match.MATCH_STARTS_WITH)},
        new byte[] {XMLTokens.PI},
        new SequencePart(XMLTokens.PI, "<%", SequencePart.Match.MATCH_STARTS_WITH));
  }
}
