/*
 * Numbers each token kind of a start-tag lexer; tokenImage gives the printable form for each kind
 * at the same index, so tokenImage[Equal] is "\"=\"". DEFAULT is lexical state 0.
 */
package net.sf.saxon.serialize.starttag;

public interface StartTagParserConstants {

  int EOF = 0;
  int NCNameStartChar = 1;
  int NCNameChar = 2;
  int NCName = 3;
  int QName = 4;
  int DQStringLiteral = 5;
  int SQStringLiteral = 6;
  int EntityRef = 7;
  int CharRef = 8;
  int Space = 9;
  int Tab = 10;
  int CR = 11;
  int LF = 12;
  int IdeographicSpace = 13;
  int Equal = 14;
  int TagEnd = 15;
  int EmptyTagEnd = 16;

  int DEFAULT = 0;

  /**
   * Indexed by the kind numbers above, so its 17 entries must stay in the order of kinds 0 to 16.
   */
  String[] tokenImage = {
    "<EOF>",
    "<NCNameStartChar>",
    "<NCNameChar>",
    "<NCName>",
    "<QName>",
    "<DQStringLiteral>",
    "<SQStringLiteral>",
    "<EntityRef>",
    "<CharRef>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"\\u3000\"",
    "\"=\"",
    "\">\"",
    "\"/>\"",
  };

}
