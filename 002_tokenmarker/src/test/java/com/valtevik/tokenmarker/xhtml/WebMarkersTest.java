/*
 * Marks a small page with the PHP and the web token markers and compares each line's tokens on one
 * level. On the second level, style and script content and the style and onclick values carry the
 * CSS, JS or JSON lexer, and PHP and JSP blocks get their own lexer. The first level keeps each of
 * those pieces as one token. Lines are marked in order, so a PHP comment left open reaches the
 * next line.
 */
package com.valtevik.tokenmarker.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.valtevik.tokenmarker.LexerTokenMarker;

import ro.sync.syntaxhighlight.marker.LineInfoTokens;
import ro.sync.syntaxhighlight.marker.TokenInfo;

/**
 * Marks a page line by line; per token "text=id" on the first level and "text=id/lexer:sId" for
 * the pieces a secondary lexer marks on the second level, lines separated by " | ".
 */
class WebMarkersTest {

  /**
   * The second line leaves both a PHP block and its comment open for the third.
   */
  private static final String[] PAGE = {
    "<style>p{top:0}</style><script>f(1)</script>",
    "<p onclick=\"g()\" style=\"color:red\"><?php $a; /* c",
    "*/ ?></p>"};

  private static String mark(LexerTokenMarker marker, boolean secondLevel, String... lines) {
    StringBuilder sb = new StringBuilder();
    marker.insertLines(0, lines.length);
    for (int i = 0; i < lines.length; i++) {
      LineInfoTokens tokens = marker.markTokensSync(lines[i], i);
      if (secondLevel) {
        tokens = marker.getSecondLevelLineTokens(i);
      }
      // The last entry of each list is not printed.
      for (int n = 0; n < tokens.getSize() - 1; n++) {
        TokenInfo t = tokens.getTokenInfo(n, null);
        sb.append(lines[i], t.offset, t.offset + t.length).append('=').append(t.id);
        // Only tokens a secondary lexer marked have a lexer name; the rest print as "text=id"
        // alone.
        if (t.sTokenMarkerName != null) {
          sb.append('/').append(t.sTokenMarkerName).append(':').append(t.sId);
        }
        sb.append(' ');
      }
      sb.append("| ");
    }
    return sb.toString().trim();
  }

  @Test
  void phpMarkerHighlightsEmbeddedLanguages() {
    // On the second level, the tag and the quotes keep the first-level id while every piece inside
    // carries the embedded lexer. The PHP comment goes on to the third line, up to "?>".
    assertEquals("<style>=6 p=0/CSS:6 {=0/CSS:20 top=0/CSS:5 :=0/CSS:9 0=0/CSS:7 }=0/CSS:20 </style>=6 <script>=6"
        + " f=0/JS:25 (=0/JS:20 1=0/JS:11 )=0/JS:20 </script>=6 |"
        + " <p=6  =7 onclick=7 ==9 \"=3 g=3/JS:25 (=3/JS:20 )=3/JS:20 \"=3  =7 style=7 ==9"
        + " \"=3 color=3/CSS:5 :=3/CSS:9 red=3/CSS:7 \"=3 >=6"
        + " <?php=8/PHP:12  =8/PHP:0 $a=8/PHP:5 ;=8/PHP:19  =8/PHP:0 /* c=8/PHP:1 |"
        + " */=8/PHP:1  =8/PHP:0 ?>=8/PHP:12 </p>=6 |", mark(new PHPXMLLexerTokenMarker(), true, PAGE));
    // On the first level the same pieces are single tokens; for example, "p{top:0}" is one token
    // with id 0, and the PHP block is one token on each line.
    assertEquals("<style>=6 p{top:0}=0 </style>=6 <script>=6 f(1)=0 </script>=6 |"
        + " <p=6  =7 onclick=7 ==9 \"g()\"=3  =7 style=7 ==9 \"color:red\"=3 >=6 <?php $a; /* c=8 |"
        + " */ ?>=8 </p>=6 |", mark(new PHPXMLLexerTokenMarker(), false, PAGE));
  }

  @Test
  void htmlMarkerHighlightsEmbeddedLanguagesAndVoidTags() {
    // An img tag with a single-quoted style, JSON in a typed script, a JSP block marked by the
    // Java lexer, and a style value whose quote opens on one line with its CSS on the next.
    assertEquals("<img=17  =7 style=7 ==9 '=4 top=4/CSS:5 :=4/CSS:9 0=4/CSS:7 '=4 >=17"
        + " <script=6  =7 type=7 ==9 \"application/json\"=3 >=6 [=0/JSON:0 1=0/JSON:8 ]=0/JSON:0 </script>=6"
        + " <%=8/Java:22  =8/Java:0 i=8/Java:7 ;=8/Java:9  =8/Java:0 %>=8/Java:22 |"
        + " <p=6  =7 style=7 ==9 \"=3 | top=3/CSS:5 :=3/CSS:9 0=3/CSS:7 \"=3 >=6 |",
        mark(new WebXMLLexerTokenMarker(true), true,
            "<img style='top:0'><script type=\"application/json\">[1]</script><% i; %>", "<p style=\"", "top:0\">"));
  }
}
