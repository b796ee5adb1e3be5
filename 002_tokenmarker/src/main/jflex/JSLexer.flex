package com.valtevik.tokenmarker.js;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for JavaScript. It reads one line at a time; an open block comment or template string is
 * carried to the next line by the lexical state.
 */
%%

%public
%class JSLexer
%extends AbstractLexer
%unicode
%type Symbol
%function yylex
%yylexthrow LexerException

%eofval{
  return null;
%eofval}

%{
  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
      "await", "async", "break", "case", "catch", "class", "const", "continue", "debugger", "default",
      "delete", "do", "else", "export", "extends", "finally", "for", "function", "if", "import", "in",
      "instanceof", "let", "new", "of", "return", "static", "super", "switch", "this", "throw", "try",
      "typeof", "var", "void", "while", "with", "yield"));

  private static final Set<String> LITERALS = new HashSet<String>(Arrays.asList(
      "true", "false", "null", "undefined", "NaN", "Infinity"));

  /**
   * Whether XML entity references (as in XHTML script text) get their own id.
   */
  private boolean xmlEntities;

  /**
   * Whether backtick template strings are recognised.
   */
  private boolean templateStrings;

  /**
   * Whether a '/' here starts a regular expression rather than a division.
   */
  private boolean regExpAllowed = true;

  /**
   * @param xmlEntities     <code>true</code> to mark XML entity references.
   * @param templateStrings <code>true</code> to mark backtick template strings.
   */
  public JSLexer(boolean xmlEntities, boolean templateStrings) {
    this((java.io.Reader) null);
    this.xmlEntities = xmlEntities;
    this.templateStrings = templateStrings;
  }

  @Override
  public String getName() {
    return "JS";
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }

  /**
   * A token after which a '/' divides.
   */
  private Symbol operand(byte id) {
    regExpAllowed = false;
    return symbol(id);
  }

  /**
   * A token after which a '/' starts a regular expression.
   */
  private Symbol operator(byte id) {
    regExpAllowed = true;
    return symbol(id);
  }

  /**
   * Keeps only the first character of the match, as an operator.
   */
  private Symbol firstCharAsOperator() {
    yypushback(yylength() - 1);
    return operator(JSTokens.OPERATOR);
  }
%}

WS = [ \t\f\r\n]+
IDENT = [:jletter:] [:jletterdigit:]*
DIGITS = [0-9] [0-9_]*
NUMBER = (0 [xX] [0-9a-fA-F_]+ | 0 [bB] [01_]+ | 0 [oO] [0-7_]+) n?
       | ({DIGITS} (\. [0-9_]*)? | \. {DIGITS}) ([eE] [+\-]? {DIGITS})? n?
DQ_CHAR = [^\"\\\r\n] | \\ [^\r\n]
SQ_CHAR = [^\'\\\r\n] | \\ [^\r\n]
BT_CHAR = [^`\\] | \\ [^]
REGEXP_CHAR = [^/\\\[\r\n] | \\ [^\r\n] | \[ ([^\]\\\r\n] | \\ [^\r\n])* \]
REGEXP = "/" ([^*/\\\[\r\n] | \\ [^\r\n] | \[ ([^\]\\\r\n] | \\ [^\r\n])* \]) {REGEXP_CHAR}* "/" [a-zA-Z]*
ENTITY = & ([a-zA-Z] [a-zA-Z0-9]* | "#" [0-9]+ | "#" [xX] [0-9a-fA-F]+) ;
OPERATOR = [+\-*%=&|\^!~?:<>.@]+
COMMENT_TAIL = ([^*] | \*+ [^*/])+ \** | \*+

%state COMMENT, TEMPLATE

%%

<YYINITIAL> {
  {WS}                          { return symbol((byte) 0); }
  {IDENT}                       { String text = yytext();
                                  if (LITERALS.contains(text)) {
                                    return operand(JSTokens.RESERVED_LITERAL);
                                  }
                                  if (KEYWORDS.contains(text)) {
                                    return "this".equals(text) || "super".equals(text)
                                        ? operand(JSTokens.KEYWORD) : operator(JSTokens.KEYWORD);
                                  }
                                  return operand(JSTokens.IDENTIFIER); }
  {NUMBER}                      { return operand(JSTokens.NUMBER); }
  \" {DQ_CHAR}* (\" | \\)?      { return operand(JSTokens.STRING_DQ); }
  \' {SQ_CHAR}* (\' | \\)?      { return operand(JSTokens.STRING_SQ); }
  ` {BT_CHAR}* `                { if (!templateStrings) {
                                    return firstCharAsOperator();
                                  }
                                  return operand(JSTokens.STRING_BACKTICK); }
  ` {BT_CHAR}* \\?              { if (!templateStrings) {
                                    return firstCharAsOperator();
                                  }
                                  yybegin(TEMPLATE);
                                  return operand(JSTokens.STRING_BACKTICK); }
  "//" [^\r\n]*                 { return symbol(JSTokens.SINGLE_LINE_COMMENT); }
  "/*" ~"*/"                    { return symbol(JSTokens.MULTI_LINE_COMMENT); }
  "/*" {COMMENT_TAIL}?          { yybegin(COMMENT); return symbol(JSTokens.MULTI_LINE_COMMENT); }
  {REGEXP}                      { if (!regExpAllowed) {
                                    return firstCharAsOperator();
                                  }
                                  return operand(JSTokens.REG_EXP); }
  "/" "="?                      { return operator(JSTokens.OPERATOR); }
  {ENTITY}                      { if (!xmlEntities) {
                                    return firstCharAsOperator();
                                  }
                                  return symbol(JSTokens.XML_ENTITY); }
  {OPERATOR}                    { return operator(JSTokens.OPERATOR); }
  [)\]}]                        { return operand(JSTokens.BRACKET); }
  [(\[{]                        { return operator(JSTokens.BRACKET); }
  ";"                           { return operator(JSTokens.SEMICOLON); }
  ","                           { return operator(JSTokens.COMMA); }
  [^]                           { return operator((byte) 0); }
}

<TEMPLATE> {
  {BT_CHAR}* `                  { yybegin(YYINITIAL); return symbol(JSTokens.STRING_BACKTICK); }
  {BT_CHAR}+ \\? | \\           { return symbol(JSTokens.STRING_BACKTICK); }
}

<COMMENT> {
  ~"*/"                         { yybegin(YYINITIAL); return symbol(JSTokens.MULTI_LINE_COMMENT); }
  {COMMENT_TAIL}                { return symbol(JSTokens.MULTI_LINE_COMMENT); }
}
