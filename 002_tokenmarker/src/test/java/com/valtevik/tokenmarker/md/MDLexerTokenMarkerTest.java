/*
 * Marks Markdown lines with MDLexerTokenMarker and compares the tokens of every line. Where a
 * fenced block or inline HTML hands text to a secondary lexer, the second level is compared
 * instead. Lines are always marked in order from index 0, because each line starts in the state
 * the previous one ended in. The last test checks when marking a line asks for the next line to be
 * marked again.
 */
package com.valtevik.tokenmarker.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import com.valtevik.tokenmarker.LexerTokenMarker;

import ro.sync.syntaxhighlight.marker.LineInfoTokens;
import ro.sync.syntaxhighlight.marker.TokenInfo;

class MDLexerTokenMarkerTest {

  /**
   * Marks the lines in order and describes them, one line each: the first level as "text=id", or
   * the second level, where a secondary lexer worked, as "text=id/sId/lexer".
   */
  private static String mark(String... lines) {
    LexerTokenMarker marker = new MDLexerTokenMarker();
    // Makes room for every line index before any line is marked.
    marker.insertLines(0, lines.length);
    StringBuilder sb = new StringBuilder();
    // One TokenInfo is refilled by getTokenInfo for every token, so its constructor arguments are
    // only a starting value.
    TokenInfo info = new TokenInfo(0, 0, (byte) 0);
    for (int i = 0; i < lines.length; i++) {
      LineInfoTokens first = marker.markTokensSync(lines[i], i);
      LineInfoTokens second = marker.getSecondLevelLineTokens(i);
      // The second level is used only when it is a different object from the first; otherwise the
      // line is described in the plain "text=id" form.
      LineInfoTokens tokens = second != first ? second : first;
      StringJoiner line = new StringJoiner(" ", "", "\n");
      int offset = 0;
      // The loop leaves out the last entry of the list; the tokens before it must cover the whole
      // line on their own.
      for (int n = 0; n < tokens.getSize() - 1; n++) {
        tokens.getTokenInfo(n, info);
        // Each token must start where the previous one ended, so a gap or an overlap fails here.
        // For example, "# Title" as one token has offset 0 and length 7, and the next offset is 7.
        assertEquals(offset, info.offset);
        offset += info.length;
        line.add(lines[i].substring(info.offset, offset) + "=" + info.id
            + (tokens == first ? "" : "/" + info.sId + "/" + info.sTokenMarkerName));
      }
      // The summed lengths must reach the end of the line, so an uncovered tail also fails.
      assertEquals(lines[i].length(), offset);
      sb.append(line);
    }
    return sb.toString();
  }

  @Test
  void marksDocumentWithCodeBlocksOnBothLevels() {
    // Emphasis opened by "**bold" runs on into the next line up to its closing "**", while the
    // link, its target and the list marker stay on the first level. Each fence line keeps one id.
    // The lines inside a fence carry the fence language's lexer on the second level, and a JS
    // comment and a Python triple-quoted string run on across the line break.
    assertEquals("# Title=1\n"
        + "Some=0  =0 **=27 bold=27\n"
        + "words=27 **=27  =0 and=0  =0 [a link]=22 (http://x.org)=24 .=0\n"
        + "- =7 item=0\n"
        + "```js=17\n"
        + "var=13/6/JS  =13/0/JS s=13/25/JS  =13/0/JS ==13/9/JS  =13/0/JS 1=13/11/JS ;=13/19/JS  =13/0/JS /* a=13/1/JS\n"
        + "b */=13/1/JS\n"
        + "```=17\n"
        + "```python=17\n"
        + "x=16/8/Python  =16/0/Python ==16/9/Python  =16/0/Python \"\"\"=16/3/Python a=16/3/Python\n"
        + "b\"\"\"=16/3/Python\n"
        + "```=17\n"
        + "```css=17\n"
        + "p=15/6/CSS  =15/0/CSS {=15/20/CSS\n"
        + "  =15/0/CSS color=15/5/CSS :=15/9/CSS  =15/0/CSS red=15/7/CSS ;=15/9/CSS\n"
        + "}=15/20/CSS\n"
        + "```=17\n", mark(
        "# Title",
        "Some **bold",
        "words** and [a link](http://x.org).",
        "- item",
        "```js",
        "var s = 1; /* a",
        "b */",
        "```",
        "```python",
        "x = \"\"\"a",
        "b\"\"\"",
        "```",
        "```css",
        "p {",
        "  color: red;",
        "}",
        "```"));
  }

  @Test
  void blocksFollowTheStateOfThePreviousLines() {
    // An emphasis left open ends at the blank line, so "x*" after it is plain. An indented line
    // right after text stays plain; after a blank line it becomes code. On a line where the XML
    // lexer worked, the pieces it did not handle show -1 and null. The HTML comment runs on into
    // the next line and closes there.
    assertEquals("*=28 open=28\n"
        + "\n"
        + "x*=0  =0 text=0\n"
        + "    =0 no=0  =0 code=0\n"
        + "\n"
        + "    code=12\n"
        + "    more=12\n"
        + "after=0/-1/null  =0/-1/null <i>=19/6/XML x=0/-1/null </i>=19/6/XML  =0/-1/null <!--=18/-1/null  a=18/-1/null\n"
        + "b -->=18  =0 c=0\n"
        + "<div>=19/6/XML\n"
        + "<p>=19/6/XML a=19/0/XML </p>=19/6/XML\n"
        + "</div>=19/6/XML\n"
        + "**=27 b=27 **=27\n", mark(
        "*open",
        "",
        "x* text",
        "    no code",
        "",
        "    code",
        "    more",
        "after <i>x</i> <!-- a",
        "b --> c",
        "<div>",
        "<p>a</p>",
        "</div>",
        "**b**"));
  }

  @Test
  void requestsNextLineWhenTheEndStateChanges() {
    LexerTokenMarker marker = new MDLexerTokenMarker();
    marker.insertLines(0, 2);
    // Plain text ends in the state it started in, so no further line is requested.
    marker.markTokens("text", 0);
    assertFalse(marker.isNextLineRequested());
    // Opening a fence changes the end state of the line, so the next line must be marked again.
    marker.markTokens("```js", 0);
    assertTrue(marker.isNextLineRequested());
    // Emphasis left open at line end also changes the end state.
    marker.markTokens("a **b", 0);
    assertTrue(marker.isNextLineRequested());
    // Closing the emphasis on the same line changes the end state back, which again requests the
    // next line.
    marker.markTokens("a **b** c", 0);
    assertTrue(marker.isNextLineRequested());
  }
}
