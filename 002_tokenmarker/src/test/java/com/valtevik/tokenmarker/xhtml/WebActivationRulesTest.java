/*
 * Runs the web activation rules over the tokens real lexers give and records where each rule is
 * on. The rules cover CSS in style content of a CSS type, JS and JSON in script content chosen by
 * type, PHP and JSP blocks across lines, XProc XPath attributes, and Ant properties within XML.
 * The helper carries both the lexer state and the rule state from line to line, as a marker would,
 * so blocks that span lines are covered.
 */
package com.valtevik.tokenmarker.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.Symbol;
import com.valtevik.tokenmarker.activation.ActivationRange;
import com.valtevik.tokenmarker.activation.ActivationRule;
import com.valtevik.tokenmarker.ant.AntPropertiesActivationRule;
import com.valtevik.tokenmarker.xml.XMLLexer;
import com.valtevik.tokenmarker.xproc.XPathXProcActivationRule;

/**
 * Drives each rule with the tokens a lexer gives for some lines and lists the tokens it is active
 * on, with their ranges when it gives some.
 */
class WebActivationRulesTest {

  private static String active(AbstractLexer lexer, ActivationRule rule, String... lines) throws Exception {
    StringBuilder sb = new StringBuilder();
    LexicalState state = lexer.getInitialLexicalState();
    for (int i = 0; i < lines.length; i++) {
      // At the start of each line the rule gets back its own state with the new line index; that
      // is how "b" on the second PHP line is still active.
      rule.setRuleState(rule.getRuleState(), i);
      lexer.reset(new StringReader(lines[i]));
      // The lexer starts each line in the state the previous line ended in, so open tags, values
      // and blocks carry over.
      lexer.setLexicalState(state);
      int offset = 0;
      for (Symbol s = lexer.yylex(); s != null; s = lexer.yylex()) {
        // Token text is cut from the line with a running offset and the symbol's length.
        String text = lines[i].substring(offset, offset + s.getLength());
        offset += s.getLength();
        // The rule gets both the raw text and the trimmed text of the token.
        rule.update(s.getTokenId(), text, text.trim());
        // This helper treats -2 as inactive; any other state records the token.
        if (rule.getActivationState() != -2) {
          ActivationRange[] ranges = rule.getRanges();
          sb.append(text).append(ranges == null ? "" : Arrays.toString(ranges)).append(' ');
        }
      }
      state = lexer.getLexicalState();
    }
    return sb.toString().trim();
  }

  private static String active(ActivationRule rule, String... lines) throws Exception {
    return active(new XHTMLLexer(true, false), rule, lines);
  }

  @Test
  void cssRuleOnStyleContentOfCssType() throws Exception {
    // The text/less style stays off. An uppercase STYLE with no type turns the rule on, and it
    // stays on into the next line, where "r" is active.
    assertEquals("p{} r", active(new CSSActivationRule(),
        "<style type=\"text/css\">p{}</style><style type=\"text/less\">q{}</style><STYLE>", "r</STYLE>"));
  }

  @Test
  void jsRuleOnScriptContentOfJavaScriptType() throws Exception {
    // An untyped script counts, and so does text/javascript, whose open tag spans two lines. The
    // text/babel and application/json scripts do not.
    assertEquals("a() b", active(new JSActivationRule(), "<script>a()</script><script type=\"text/javascript\"",
        "src=\"x\">b</script><script type=\"text/babel\">c</script><script type=\"application/json\">d</script>"));
  }

  @Test
  void jsonRuleOnlyOnScriptOfJsonType() throws Exception {
    // Both ld+json and a single-quoted application/json count; an untyped script and a script with
    // src do not.
    assertEquals("{} [1]", active(new JSONActivationRule(),
        "<script type=\"application/ld+json\">{}</script><script>d</script><script src=\"x\">e</script>",
        "<script type='application/json'>", "[1]</script>"));
  }

  @Test
  void phpRuleOnPhpBlocksAcrossLines() throws Exception {
    // PHP stays on across the line break and skips both the JSP block and the plain "x".
    assertEquals("<?php a b ?> <?= d ?>", active(new PHPActivationRule(), "<?php a", "b ?><% c %>x<?= d ?>"));
  }

  @Test
  void jspRuleOnJspBlocksAcrossLines() throws Exception {
    // JSP stays on across the break from "<%= c" to "d %>" and skips the PHP block.
    assertEquals("<% a %> <%= c d %>", active(new JSPActivationRule(), "<% a %><?php b ?><%= c", "d %>x"));
  }

  @Test
  void xprocRuleOnXPathAttributesOfXmlLexerTokens() throws Exception {
    // Only select, test and match values are active, each with a range inside its quotes; port is
    // not. A value split over two lines gives [1, 1) for the lone opening quote and [0, 1) for the
    // rest.
    assertEquals("\"a/b\"[[1, 4)] 'c'[[1, 2)] \"[[1, 1)] e\"[[0, 1)] \"f\"[[1, 2)]",
        active(new XMLLexer(false), new XPathXProcActivationRule(),
            "<p:input select=\"a/b\" port='x' test='c'><p:when test=\"", "e\" match=\"f\"/>"));
  }

  @Test
  void antRuleOnPropertiesInXmlLexerTokens() throws Exception {
    // A property in an attribute value gets the range of "${a}" inside the quotes, [1, 5). In text
    // content the tokens are active with no ranges.
    assertEquals("\"${a}\"[[1, 5)] b ${c}", active(new XMLLexer(false), new AntPropertiesActivationRule(),
        "<echo msg=\"${a}\" level=\"x\">b ${c}</echo>"));
  }
}
