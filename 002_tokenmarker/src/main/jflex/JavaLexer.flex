package com.valtevik.tokenmarker.java;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for Java, also for the Java code of JSP blocks, whose delimiters it marks as JSP markup.
 * It reads one line at a time; an open comment, Javadoc or text block is carried to the next line
 * by the lexical state.
 */
%%

%public
%class JavaLexer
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
      "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
      "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
      "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
      "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
      "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
      "volatile", "while", "var", "record", "yield", "sealed", "permits", "true", "false",
      "null"));

  public JavaLexer() {
    this((java.io.Reader) null);
  }

  @Override
  public String getName() {
    return "Java";
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }
%}

WS = [ \t\f\r\n]+
IDENT = [:jletter:] [:jletterdigit:]*
DIGITS = [0-9] ([0-9_]* [0-9])?
NUMBER = (0 [xX] [0-9a-fA-F_]+ | 0 [bB] [01_]+) [lL]?
       | ({DIGITS} (\. [0-9_]*)? | \. {DIGITS}) ([eE] [+\-]? {DIGITS})? [lLfFdD]?
STRING = \" ([^\"\\\r\n] | \\ [^\r\n])* (\" | \\)?
CHAR = \' ([^\'\\\r\n] | \\ [^\r\n])* (\' | \\)?
TEXT_BLOCK_CHAR = [^\"\\] | \\ [^] | \" [^\"] | \"\" [^\"]
COMMENT_TAIL = ([^*] | \*+ [^*/])+ \** | \*+
JAVADOC_TAIL = \** [^*/] ([^*] | \*+ [^*/])* \** | \*+

%state COMMENT, JAVADOC, TEXT_BLOCK

%%

<YYINITIAL> {
  {WS}                          { return symbol((byte) 0); }
  {IDENT}                       { return symbol(KEYWORDS.contains(yytext()) ? JAVATokens.KEYWORD : JAVATokens.IDENTIFIER); }
  {NUMBER}                      { return symbol(JAVATokens.NUMBER); }
  \"\"\" ~\"\"\"                { return symbol(JAVATokens.STRING); }
  \"\"\" {TEXT_BLOCK_CHAR}* \"? { yybegin(TEXT_BLOCK); return symbol(JAVATokens.STRING); }
  {STRING}                      { return symbol(JAVATokens.STRING); }
  {CHAR}                        { return symbol(JAVATokens.CHAR); }
  "//" [^\r\n]*                 { return symbol(JAVATokens.COMMENT); }
  "/**/"                        { return symbol(JAVATokens.COMMENT); }
  "/**" ~"*/"                   { return symbol(JAVATokens.JAVA_DOC); }
  "/**" {JAVADOC_TAIL}?         { yybegin(JAVADOC); return symbol(JAVATokens.JAVA_DOC); }
  "/*" ~"*/"                    { return symbol(JAVATokens.COMMENT); }
  "/*" {COMMENT_TAIL}?          { yybegin(COMMENT); return symbol(JAVATokens.COMMENT); }
  "<%--" ~"--%>"                { return symbol(JAVATokens.COMMENT); }
  "<%" [=!@]? | "%>"            { return symbol(JAVATokens.JSP_MARKUP); }
  "."                           { return symbol(JAVATokens.DOT); }
  [(){}\[\]]                    { return symbol(JAVATokens.BRACKET); }
  ","                           { return symbol(JAVATokens.COMMA); }
  [+\-*/%=&|\^!~?:<>;@]         { return symbol(JAVATokens.OPERATOR); }
}

<COMMENT> {
  ~"*/"                         { yybegin(YYINITIAL); return symbol(JAVATokens.COMMENT); }
  {COMMENT_TAIL}                { return symbol(JAVATokens.COMMENT); }
}

<JAVADOC> {
  ~"*/"                         { yybegin(YYINITIAL); return symbol(JAVATokens.JAVA_DOC); }
  {COMMENT_TAIL}                { return symbol(JAVATokens.JAVA_DOC); }
}

<TEXT_BLOCK> {
  ~\"\"\"                       { yybegin(YYINITIAL); return symbol(JAVATokens.STRING); }
  {TEXT_BLOCK_CHAR}+ \"? \"?    { return symbol(JAVATokens.STRING); }
}

[^]                             { return symbol((byte) 0); }
