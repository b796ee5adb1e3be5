/*
 * Lexes short samples of two to four lines with the XML, XHTML, CSS, JS, PHP and Java lexers and
 * compares every token id and text. The helper asserts that no token is empty and that the tokens
 * cover each line exactly. It hands each line's end state, cloned, to the next line, so the tests
 * check that comments, strings, values and blocks left open at line end run on.
 */
package com.valtevik.tokenmarker.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.Symbol;
import com.valtevik.tokenmarker.css.CSSLexer;
import com.valtevik.tokenmarker.java.JavaLexer;
import com.valtevik.tokenmarker.js.JSLexer;
import com.valtevik.tokenmarker.php.PHPLexer;
import com.valtevik.tokenmarker.xml.XMLLexer;

/**
 * Each lexer over two or three lines, its state carried from line to line as the token marker does:
 * "id:text" per token, lines separated by " | ".
 */
class WebLexersTest {

  static String lex(AbstractLexer lexer, String... lines) throws Exception {
    StringBuilder sb = new StringBuilder();
    LexicalState state = lexer.getInitialLexicalState();
    for (String line : lines) {
      // Each line gets a fresh reader but the state saved from the line before. For example, "<!--
      // c" leaves the comment open, so "-- -->" on the next line is still comment.
      lexer.reset(new StringReader(line));
      lexer.setLexicalState(state);
      int offset = 0;
      for (Symbol s = lexer.yylex(); s != null; s = lexer.yylex()) {
        // A zero-length token is rejected, since it would add nothing to the offset.
        assertTrue(s.getLength() > 0);
        sb.append(s.getTokenId()).append(':').append(line, offset, offset + s.getLength()).append(' ');
        offset += s.getLength();
      }
      // Token lengths must add up to the line length.
      assertEquals(line.length(), offset);
      // The state is cloned, so the state kept for the next line is a separate object from the one
      // the lexer goes on using.
      state = lexer.getLexicalState().clone();
      sb.append("| ");
    }
    return sb.toString().trim();
  }

  @Test
  void xmlTagsValuesAndOpenComment() throws Exception {
    // Covers tag parts, both quote styles with an entity inside a value, text with an entity, an
    // open comment, a processing instruction, CDATA, and a value split across two lines whose
    // halves share one id.
    assertEquals("6:<a> 6:<b/> 6:<c 7:  7:x 9:= 3:\"1\" 7:  7:y 9:= 4:'a&amp;b' 6:> 0:t  5:&amp; 6:</c> 1:<!-- c | "
        + "1:-- --> 8:<?p x?> 11:<![CDATA[<]]> 6:<d 7:  7:z 9:= 3:\"a/b | 3:c\" 6:/> |",
        lex(new XMLLexer(false), "<a><b/><c x=\"1\" y='a&amp;b'>t &amp;</c><!-- c", "-- --><?p x?><![CDATA[<]]><d z=\"a/b",
            "c\"/>"));
  }

  @Test
  void xhtmlRawTextVoidTagsEscapableValuesAndBlocks() throws Exception {
    // With (true, true), script content is raw text, so "</p>" stays text; </SCRIPT> in upper case
    // still closes it. The br and img tags get their own id up to ">". Entities are split out of
    // values and title text. JSP and PHP blocks inside a value get their own token, and an open
    // "<?php" ends the last line.
    assertEquals("6:<script> 0:a<b; 0:</p> |"
        + " 0:c; 6:</SCRIPT> 17:<br> 17:<img 7:  7:alt 9:= 3:\"x 5:&amp; 3:y\" 17:> 6:<title> 0:a  5:&lt; 6:</title> |"
        + " 8:<%= v %> 6:<p 7:  7:a 9:= 3:\"1 8:<?php f() ?> 3:\" 6:> 8:<?php |",
        lex(new XHTMLLexer(true, true), "<script>a<b;</p>", "c;</SCRIPT><br><img alt=\"x&amp;y\"><title>a &lt;</title>",
            "<%= v %><p a=\"1<?php f() ?>\"><?php"));
    // With (false, false), br gets the ordinary tag id, "<b>" inside title is lexed as a tag, and
    // the PHP block stays part of the attribute value.
    assertEquals("6:<br> 6:<title> 0:a  6:<b> 6:</title> 6:<p 7:  7:a 9:= 3:\"1<?php f() ?>\" 6:> |",
        lex(new XHTMLLexer(false, false), "<br><title>a <b></title><p a=\"1<?php f() ?>\">"));
  }

  @Test
  void cssBlocksAtRulesAndOpenComment() throws Exception {
    // Covers an at-rule with a condition, a selector with class, id and pseudo-class, !important,
    // a comment across the break, and a string value.
    assertEquals("8:@media 0:  12:screen 0:  13:and 0:  9:( 12:min-width 9:: 12:1px 9:) 0:  20:{ |"
        + " 6:p 14:.c 21:, 15:#i 6::hover 0:  20:{ 5:color 9:: 7:red 0:  19:!important 9:; 0:  1:/* a |"
        + " 1:*/ 0:  5:top 9:: 3:\"x\" 20:} 0:  20:} 0:  8:@page 0:  17::first 0:  20:{ 5:margin 9:: 7:0 20:} |",
        lex(new CSSLexer(), "@media screen and (min-width:1px) {", "p.c,#i:hover {color:red !important; /* a",
            "*/ top:\"x\"} } @page :first {margin:0}"));
  }

  @Test
  void jsTokensRegExpAndOpenComment() throws Exception {
    // A regular expression with a slash inside a class stays one token, while the later slash is
    // division. The template string runs on into the next line. "&amp;" is lexed as three ordinary
    // tokens.
    assertEquals("6:var 0:  25:x 0:  9:= 0:  24:/a[/]/g 9:. 25:y 20:( 25:a 0:  9:/ 0:  11:2 20:) 21:, 0:  3:\"s\" 21:,"
        + " 0:  4:'t' 21:, 0:  8:null 19:; 0:  1:/* c | 1:*/ 0:  26:`a | 26:b` 0:  9:& 25:amp 19:; 0:  2:// e |",
        lex(new JSLexer(false, true), "var x = /a[/]/g.y(a / 2), \"s\", 't', null; /* c", "*/ `a", "b` &amp; // e"));
  }

  @Test
  void phpTokensAndOpenString() throws Exception {
    // The double-quoted string runs on to the second line, where "?>" ends the // comment. The
    // last two lines still lex as PHP, with a block comment open across the break and a "#"
    // comment.
    assertEquals("12:<?php 0:  16:function 0:  0:f 20:( 13:array 0:  5:$a 20:) 0:  20:{ 0:  6:echo 0:  3:\"x |"
        + " 3:y\" 19:; 0:  2:// c 12:?> |"
        + " 7:public 0:  8:new 0:  17:1.5 9:+ 0:  4:'s' 0:  1:/* | 1:*/ 0:  11:# u |",
        lex(new PHPLexer(), "<?php function f(array $a) { echo \"x", "y\"; // c?>", "public new 1.5+ 's' /*", "*/ # u"));
  }

  @Test
  void javaTokensJspMarkupAndOpenJavadoc() throws Exception {
    // Covers JSP declaration markers, a hex literal, string and char literals, an open javadoc,
    // and a text block, each of the last two finished on the next line.
    assertEquals("22:<%! 0:  6:int 0:  7:i 0:  9:= 0:  11:0x1F 21:, 0:  7:s 0:  9:= 0:  3:\"a\" 25:. 7:c 20:( 4:'b' 20:)"
        + " 9:; 0:  22:%> 0:  2:/** d | 2:*/ 0:  1:/* e */ 0:  3:\"\"\" | 3:t\"\"\" 0:  1:// f |",
        lex(new JavaLexer(), "<%! int i = 0x1F, s = \"a\".c('b'); %> /** d", "*/ /* e */ \"\"\"", "t\"\"\" // f"));
  }
}
