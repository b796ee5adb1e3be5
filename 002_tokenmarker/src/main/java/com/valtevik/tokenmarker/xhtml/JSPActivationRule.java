package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.activation.SequenceActivationRule;
import com.valtevik.tokenmarker.xml.XMLTokens;

/**
 * Activates the Java lexer on JSP blocks, which the XHTML lexer marks from "&lt;%" to "%&gt;" with
 * the id of processing instructions, over as many lines as they take.
 */
public class JSPActivationRule extends SequenceActivationRule {

  public JSPActivationRule() {
    // Starts on a processing instruction beginning "<%", stays active on processing instruction
    // tokens over later lines, and stops at one beginning "<?".
    super(new SequencePart[] {new SequencePart(XMLTokens.PI, "<%", SequencePart.Match.MATCH_STARTS_WITH)},
        new byte[] {XMLTokens.PI},
        new SequencePart(XMLTokens.PI, "<?", SequencePart.Match.MATCH_STARTS_WITH));
  }
}
