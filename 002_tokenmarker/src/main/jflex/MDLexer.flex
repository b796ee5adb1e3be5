package com.valtevik.tokenmarker.md;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for Markdown. It reads one line at a time: block constructs are recognised at the start of
 * a line, fenced code blocks, XML blocks and comments are carried to the next line by the JFlex
 * state, and open emphasis by the flags of {@link LexicalStateOverLongWithEmphasis}.
 */
%%

%public
%class MDLexer
%extends AbstractLexer
%unicode
%char
%type Symbol
%function yylex
%yylexthrow LexerException

%{
  /**
   * HTML elements that have no end tag, so they open no XML block.
   */
  private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList(
      "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr"));

  private boolean bold;
  private boolean italic;
  private boolean strike;
  private boolean lastLineWasEmpty;
  private byte xmlLevel;

  /**
   * Whether the last token ended with a blank, so a following delimiter cannot close emphasis.
   */
  private boolean afterSpace;

  public MDLexer() {
    this((java.io.Reader) null);
  }

  @Override
  public String getName() {
    return "MD";
  }

  @Override
  public LexicalState createLexicalState() {
    return new LexicalStateOverLongWithEmphasis();
  }

  @Override
  public LexicalState getLexicalState() {
    LexicalStateOverLongWithEmphasis state = (LexicalStateOverLongWithEmphasis) super.getLexicalState();
    state.bold = bold;
    state.italic = italic;
    state.strike = strike;
    state.lastLineWasEmpty = lastLineWasEmpty;
    state.xmlLevel = xmlLevel;
    return state;
  }

  @Override
  public void setLexicalState(LexicalState state) {
    super.setLexicalState(state);
    if (state instanceof LexicalStateOverLongWithEmphasis) {
      LexicalStateOverLongWithEmphasis s = (LexicalStateOverLongWithEmphasis) state;
      bold = s.bold;
      italic = s.italic;
      strike = s.strike;
      lastLineWasEmpty = s.lastLineWasEmpty;
      xmlLevel = s.xmlLevel;
    } else {
      bold = italic = strike = lastLineWasEmpty = false;
      xmlLevel = 0;
    }
  }

  private Symbol symbol(byte id) {
    String text = yytext();
    if (text.trim().length() > 0) {
      lastLineWasEmpty = false;
    } else if (yychar == 0) {
      lastLineWasEmpty = true;
    }
    afterSpace = Character.isWhitespace(text.charAt(text.length() - 1));
    return new Symbol(id, yylength());
  }

  /**
   * @return the id of text under the open emphasis.
   */
  private byte style() {
    if (bold) {
      if (italic) {
        return strike ? MDTokens.BOLD_ITALIC_STRIKE : MDTokens.BOLD_ITALIC;
      }
      return strike ? MDTokens.BOLD_STRIKE : MDTokens.BOLD;
    }
    if (italic) {
      return strike ? MDTokens.ITALIC_STRIKE : MDTokens.ITALIC;
    }
    return strike ? MDTokens.STRIKE : (byte) 0;
  }

  /**
   * An emphasis delimiter: closes the open emphasis it matches when it follows text, opens
   * emphasis when text follows it, else it is plain text.
   */
  private Symbol delimiter(boolean beforeText) {
    String text = yytext();
    boolean tilde = text.charAt(0) == '~';
    boolean afterText = yychar > 0 && !afterSpace;
    if (afterText && (tilde ? strike : (text.length() >= 2 && bold) || (text.length() != 2 && italic))) {
      byte id = style();
      if (tilde) {
        strike = false;
      } else {
        bold = bold && text.length() < 2;
        italic = italic && text.length() == 2;
      }
      return symbol(id);
    }
    if (beforeText) {
      if (tilde) {
        strike = true;
      } else {
        bold = bold || text.length() >= 2;
        italic = italic || text.length() != 2;
      }
    }
    return symbol(style());
  }

  /**
   * A word; the run of '*' and '_' at its end, alone or followed by a punctuation mark, is given
   * back while emphasis is open, so that it can close it.
   */
  private Symbol word() {
    String text = yytext();
    int markupEnd = text.length();
    if (MDLexerEmphasysEnd.getInstance().getEmphasisEnd(text) > 0) {
      markupEnd--;
    }
    int markupStart = markupEnd;
    while (markupStart > 1 && (text.charAt(markupStart - 1) == '*' || text.charAt(markupStart - 1) == '_')) {
      markupStart--;
    }
    if (markupStart < markupEnd && (bold || italic)) {
      yypushback(text.length() - markupStart);
    }
    return symbol(style());
  }

  private int headingLevel() {
    String text = yytext().trim();
    int level = 0;
    while (level < text.length() && text.charAt(level) == '#') {
      level++;
    }
    return level;
  }

  /**
   * @return the state of the code block that a fence with the given info string opens.
   */
  private int fence(String text) {
    String info = text.trim().replaceFirst("^[`~]+", "").trim().toLowerCase(Locale.ENGLISH);
    String language = info.split("[\\s{,]", 2)[0];
    switch (language) {
      case "js":
      case "javascript":
      case "json":
        return CODE_JS;
      case "java":
        return CODE_JAVA;
      case "css":
        return CODE_CSS;
      case "py":
      case "python":
        return CODE_PY;
      case "xml":
      case "html":
      case "xhtml":
      case "svg":
      case "xsl":
      case "xslt":
        return CODE_XML;
      default:
        return CODE;
    }
  }

  /**
   * A start tag: unless void or empty it opens one more level of XML.
   */
  private Symbol startTag() {
    String text = yytext().trim();
    String name = text.substring(1).split("[\\s/>]", 2)[0].toLowerCase(Locale.ENGLISH);
    if (!text.endsWith("/>") && !VOID_ELEMENTS.contains(name) && xmlLevel < Byte.MAX_VALUE) {
      xmlLevel++;
      yybegin(XML_BLOCK);
    }
    return symbol(MDTokens.XML_TAG);
  }

  /**
   * A start tag left open at the end of the line: void or not, as its end will tell.
   */
  private Symbol openStartTag() {
    String name = yytext().trim().substring(1).split("[\\s/]", 2)[0].toLowerCase(Locale.ENGLISH);
    yybegin(VOID_ELEMENTS.contains(name) ? XML_VOID_TAG : XML_START_TAG);
    return symbol(MDTokens.XML_TAG);
  }

  private Symbol endTag() {
    if (xmlLevel > 0) {
      xmlLevel--;
    }
    if (xmlLevel == 0) {
      yybegin(YYINITIAL);
    }
    return symbol(MDTokens.XML_TAG);
  }

  /**
   * An empty line ends a paragraph and its emphasis, and an XML block.
   */
  private void emptyLine() {
    lastLineWasEmpty = true;
    if (yystate() == YYINITIAL) {
      bold = italic = strike = false;
    } else if (yystate() == XML_BLOCK || yystate() == XML_START_TAG || yystate() == XML_VOID_TAG) {
      xmlLevel = 0;
      yybegin(YYINITIAL);
    }
  }
%}

WS = [ \t\f]
INDENT = {WS}? {WS}? {WS}?
NAME = [A-Za-z] [A-Za-z0-9_:.\-]*
ATTRIBUTES = ([ \t\f/] [^<>\r\n]*)?
WORD_START = [^ \t\f\r\n*_~`<\[\]|\\():]
WORD = {WORD_START} ({WORD_START} | [*_:])*
DELIMITER = "***" | "**" | "*" | "___" | "__" | "_" | "~~"
FENCE = "```" | "~~~"
URL = ("http" "s"? | "ftp") "://" [^ \t\f\r\n<>\[\]()`]+
RULE_DASHES = ({INDENT} ":"? "-"+ ":"? {INDENT})

%xstate INDENTED_CODE, LINK_URL, LINK_DEFINITION, COMMENT, XML_BLOCK, XML_START_TAG, XML_VOID_TAG
%xstate CODE, CODE_JS, CODE_JAVA, CODE_CSS, CODE_PY, CODE_XML

%%

<YYINITIAL> {
  ^ {INDENT} "#" "#"? "#"? "#"? "#"? "#"? ({WS} .*)?  { return symbol((byte) headingLevel()); }
  ^ {INDENT} ">" .*                                   { return symbol(MDTokens.QUOTE); }
  ^ {INDENT} {FENCE} .*                               { yybegin(fence(yytext())); return symbol(MDTokens.ANNOTATION); }
  ^ ("    " | \t) {WS}* [^-*+ \t\f] .*                {
                                                        if (lastLineWasEmpty) {
                                                          yybegin(INDENTED_CODE);
                                                          return symbol(MDTokens.CODE_BLOCK);
                                                        }
                                                        int indent = 0;
                                                        while (Character.isWhitespace(yycharat(indent))) {
                                                          indent++;
                                                        }
                                                        yypushback(yylength() - indent);
                                                        return symbol(style());
                                                      }
  ^ {INDENT} (("*" {WS}*){3} ("*" | {WS})* | ("-" {WS}*){3} ("-" | {WS})* | ("_" {WS}*){3} ("_" | {WS})*)
                                                      { return symbol(MDTokens.HORIZONTAL_RULE); }
  ^ {WS}* ([-*+] | [0-9]{1,9} [.)]) {WS}+ ("[" [ xX] "]" {WS}+)?
                                                      { return symbol(MDTokens.LIST); }
  ^ {WS}* "|"? ({RULE_DASHES} "|")+ {RULE_DASHES}?    { return symbol(MDTokens.TABLE_SEP); }
  ^ {INDENT} "[" [^\]\r\n]+ "]:" {WS}* [^ \t\f\r\n]+  {
                                                        yypushback(yylength() - yytext().indexOf("]:") - 2);
                                                        yybegin(LINK_DEFINITION);
                                                        return symbol(MDTokens.LINK);
                                                      }
  ^ {INDENT} "<" {NAME} {ATTRIBUTES} ">"              { return startTag(); }
  ^ {INDENT} "<" {NAME} {ATTRIBUTES}                  { return openStartTag(); }

  {DELIMITER}                                         { return delimiter(false); }
  {DELIMITER} / [^ \t\f\r\n]                          { return delimiter(true); }
  "`" [^`\r\n]+ "`" | "``" ([^`\r\n] | "`" [^`\r\n])+ "``"
                                                      { return symbol(MDTokens.CODE_SPAN); }
  "!"? "[" [^\]\r\n]* "](" [^)\r\n]* ")"              {
                                                        yypushback(yylength() - yytext().indexOf("](") - 1);
                                                        yybegin(LINK_URL);
                                                        return symbol(MDTokens.LINK);
                                                      }
  "!"? "[" [^\]\r\n]* "][" [^\]\r\n]* "]"             { return symbol(MDTokens.LINK); }
  "<" (("http" "s"? | "ftp" | "mailto") ":" [^<> \t\f\r\n]* | [^<>@ \t\f\r\n]+ "@" [^<> \t\f\r\n]+) ">"
                                                      { return symbol(MDTokens.LINK_URL); }
  {URL}                                               { return symbol(MDTokens.LINK_URL); }
  "<!--" ~"-->"                                       { return symbol(MDTokens.XML_COMMENT); }
  "<!--"                                              { yybegin(COMMENT); return symbol(MDTokens.XML_COMMENT); }
  "<" {NAME} {ATTRIBUTES} ">" | "</" {NAME} {WS}* ">" { return symbol(MDTokens.XML_TAG); }
  ":" [a-z0-9_+\-]+ ":" | [:;] "-"? [()]             { return symbol(MDTokens.EMOTICONS); }
  "|"                                                 { return symbol(MDTokens.TABLE_SEP); }
  \\ [^]                                              { return symbol(style()); }
  {WORD}                                              { return word(); }
  {WS}+                                               { return symbol(style()); }
  [^]                                                 { return symbol(style()); }
}

<INDENTED_CODE> {
  ^ ("    " | \t) .*                                  { return symbol(MDTokens.CODE_BLOCK); }
  [^]                                                 { yypushback(1); yybegin(YYINITIAL); }
}

<LINK_URL> {
  "(" [^)\r\n]* ")"                                   { yybegin(YYINITIAL); return symbol(MDTokens.LINK_URL); }
  [^]                                                 { yypushback(1); yybegin(YYINITIAL); }
}

<LINK_DEFINITION> {
  {WS}+                                               { return symbol((byte) 0); }
  [^ \t\f\r\n]+                                       { yybegin(YYINITIAL); return symbol(MDTokens.LINK_URL); }
}

<COMMENT> {
  ~"-->"                                              { yybegin(xmlLevel > 0 ? XML_BLOCK : YYINITIAL); return symbol(MDTokens.XML_COMMENT); }
  [^-]+ | "-"                                         { return symbol(MDTokens.XML_COMMENT); }
}

<XML_BLOCK> {
  "<!--" ~"-->"                                       { return symbol(MDTokens.XML_COMMENT); }
  "<!--"                                              { yybegin(COMMENT); return symbol(MDTokens.XML_COMMENT); }
  "<" {NAME} {ATTRIBUTES} ">"                         { return startTag(); }
  "<" {NAME} {ATTRIBUTES}                             { return openStartTag(); }
  "</" {NAME} {WS}* ">"                               { return endTag(); }
  [^<]+ | "<"                                         { return symbol(MDTokens.XML_TAG); }
}

<XML_START_TAG, XML_VOID_TAG> {
  [^<>]* "/>"                                         { yybegin(xmlLevel > 0 ? XML_BLOCK : YYINITIAL); return symbol(MDTokens.XML_TAG); }
  [^<>]* ">"                                          {
                                                        if (yystate() == XML_START_TAG && xmlLevel < Byte.MAX_VALUE) {
                                                          xmlLevel++;
                                                        }
                                                        yybegin(xmlLevel > 0 ? XML_BLOCK : YYINITIAL);
                                                        return symbol(MDTokens.XML_TAG);
                                                      }
  [^<>]+                                              { return symbol(MDTokens.XML_TAG); }
  [^]                                                 { yypushback(1); yybegin(xmlLevel > 0 ? XML_BLOCK : YYINITIAL); }
}

<CODE, CODE_JS, CODE_JAVA, CODE_CSS, CODE_PY, CODE_XML> {
  ^ {INDENT} ("```" "`"* | "~~~" "~"*) {WS}*          { yybegin(YYINITIAL); return symbol(MDTokens.ANNOTATION); }
}

<CODE>      [^]+                                      { return symbol(MDTokens.CODE_BLOCK); }
<CODE_JS>   [^]+                                      { return symbol(MDTokens.CODE_BLOCK_JS); }
<CODE_JAVA> [^]+                                      { return symbol(MDTokens.CODE_BLOCK_JAVA); }
<CODE_CSS>  [^]+                                      { return symbol(MDTokens.CODE_BLOCK_CSS); }
<CODE_PY>   [^]+                                      { return symbol(MDTokens.CODE_BLOCK_PY); }
<CODE_XML>  [^]+                                      { return symbol(MDTokens.XML_TAG); }

<<EOF>>                                               {
                                                        if (yychar == 0) {
                                                          emptyLine();
                                                        }
                                                        return null;
                                                      }
