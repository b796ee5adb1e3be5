/*
 * Checks getEmphasisEnd on the shared instance. It counts the closing markup plus one trailing
 * punctuation mark after text: "word__," gives 3. It returns 0 when no text comes before, when
 * nothing follows, or when a dash follows.
 */
package com.valtevik.tokenmarker.md;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MDLexerEmphasysEndTest {

  @Test
  void emphasisEndCountsMarkupAndPunctuationAfterText() {
    MDLexerEmphasysEnd end = MDLexerEmphasysEnd.getInstance();
    assertEquals(2, end.getEmphasisEnd("word*."));
    assertEquals(3, end.getEmphasisEnd("word__,"));
    assertEquals(4, end.getEmphasisEnd("a***!"));
    assertEquals(0, end.getEmphasisEnd("*."));
    assertEquals(0, end.getEmphasisEnd("word**"));
    assertEquals(0, end.getEmphasisEnd("word*-"));
  }
}
