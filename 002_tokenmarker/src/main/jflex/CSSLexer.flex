package com.valtevik.tokenmarker.css;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for CSS. It reads one line at a time; the lexical state tells whether the line starts in
 * the selectors, an at-rule, a declaration block (state 6, the state a style attribute starts in),
 * a value or a comment.
 */
%%

%public
%class CSSLexer
%extends AbstractLexer
%unicode
%type Symbol
%function yylex
%yylexthrow LexerException

%eofval{
  return null;
%eofval}

%{
  public CSSLexer() {
    this((java.io.Reader) null);
  }

  @Override
  public String getName() {
    return "CSS";
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }
%}

WS = [ \t\f\r\n]+
NAME_START = [a-zA-Z_\u0080-\uFFFF]
NAME_CHAR = [a-zA-Z0-9_\-\u0080-\uFFFF]
IDENT = -* {NAME_START} {NAME_CHAR}* | "--" {NAME_CHAR}+
DQ_STRING = \" ([^\"\\\r\n] | \\ [^\r\n])* (\" | \\)?
SQ_STRING = \' ([^\'\\\r\n] | \\ [^\r\n])* (\' | \\)?
COMMENT_TAIL = ([^*] | \*+ [^*/])+ \** | \*+

/* The order fixes the numbers: DECLARATION must stay the third state (6). */
%state COMMENT, MEDIA, DECLARATION, VALUE, DECLARATION_COMMENT, VALUE_COMMENT, AT_RULE, AT_DECLARATIONS

%%

<YYINITIAL, MEDIA, DECLARATION, VALUE, AT_RULE, AT_DECLARATIONS> {
  {WS}                          { return symbol((byte) 0); }
  {DQ_STRING}                   { return symbol(CSSTokens.STRING_DQ); }
  {SQ_STRING}                   { return symbol(CSSTokens.STRING_SQ); }
  "<!--" | "-->"                { return symbol(CSSTokens.COMMENT_XML); }
  "<![CDATA[" | "]]>"           { return symbol(CSSTokens.CDATA_XML); }
}

<YYINITIAL, MEDIA, AT_RULE, AT_DECLARATIONS> {
  "/*" ~"*/"                    { return symbol(CSSTokens.COMMENT); }
  "/*" {COMMENT_TAIL}?          { yybegin(COMMENT); return symbol(CSSTokens.COMMENT); }
}

<YYINITIAL> {
  "@media"                      { yybegin(MEDIA); return symbol(CSSTokens.AT_RULE); }
  "@page" | "@font-face" | "@counter-style" | "@property" | "@viewport"
                                { yybegin(AT_DECLARATIONS); return symbol(CSSTokens.AT_RULE); }
  "@" {IDENT}                   { yybegin(AT_RULE); return symbol(CSSTokens.AT_RULE); }
  "." {IDENT}                   { return symbol(CSSTokens.SELECTOR_CLASS); }
  "#" {NAME_CHAR}+              { return symbol(CSSTokens.SELECTOR_ID); }
  ":" ":"? {IDENT}              { return symbol(CSSTokens.SELECTOR); }
  {IDENT}                       { return symbol(CSSTokens.SELECTOR); }
  [0-9.]+ "%"                   { return symbol(CSSTokens.SELECTOR); }
  "{"                           { yybegin(DECLARATION); return symbol(CSSTokens.BRACKET); }
  "}"                           { return symbol(CSSTokens.BRACKET); }
  ","                           { return symbol(CSSTokens.LIST_SEPARATOR); }
  [>+~=()\[\]|\^$*:]            { return symbol(CSSTokens.OPERATOR); }
}

<MEDIA> {
  "and" | "not" | "only" | "or" { return symbol(CSSTokens.MEDIA_KEYWORD); }
  [^ \t\f\r\n{};:,()\"'/]+ | "/"
                                { return symbol(CSSTokens.MEDIA_PART); }
  [:,()]                        { return symbol(CSSTokens.OPERATOR); }
}

<AT_RULE> {
  [^ \t\f\r\n{};\"'/]+ | "/"    { return symbol(CSSTokens.AT_RULE_CONTENT); }
}

<AT_DECLARATIONS> {
  ":" {IDENT}                   { return symbol(CSSTokens.PSEUDO_PAGE); }
  [^ \t\f\r\n{};:\"'/]+ | [:/]  { return symbol(CSSTokens.AT_RULE_CONTENT); }
  "{"                           { yybegin(DECLARATION); return symbol(CSSTokens.BRACKET); }
}

<MEDIA, AT_RULE, AT_DECLARATIONS> {
  "{" | "}"                     { yybegin(YYINITIAL); return symbol(CSSTokens.BRACKET); }
  ";"                           { yybegin(YYINITIAL); return symbol(CSSTokens.OPERATOR); }
}

<DECLARATION> {
  "/*" ~"*/"                    { return symbol(CSSTokens.COMMENT); }
  "/*" {COMMENT_TAIL}?          { yybegin(DECLARATION_COMMENT); return symbol(CSSTokens.COMMENT); }
  {IDENT}                       { return symbol(CSSTokens.PROPERTY); }
  ":"                           { yybegin(VALUE); return symbol(CSSTokens.OPERATOR); }
  ";"                           { return symbol(CSSTokens.OPERATOR); }
  "{"                           { return symbol(CSSTokens.BRACKET); }
}

<VALUE> {
  "/*" ~"*/"                    { return symbol(CSSTokens.COMMENT); }
  "/*" {COMMENT_TAIL}?          { yybegin(VALUE_COMMENT); return symbol(CSSTokens.COMMENT); }
  "!" [ \t]* "important"        { return symbol(CSSTokens.IMPORTANT); }
  ";"                           { yybegin(DECLARATION); return symbol(CSSTokens.OPERATOR); }
  "url(" [^)\r\n]* ")"?         { return symbol(CSSTokens.VALUE); }
  [^ \t\f\r\n;{}!\"'/,()<\]]+   { return symbol(CSSTokens.VALUE); }
  [/,()]                        { return symbol(CSSTokens.OPERATOR); }
}

<DECLARATION, VALUE> {
  "}"                           { yybegin(YYINITIAL); return symbol(CSSTokens.BRACKET); }
}

<COMMENT> {
  ~"*/"                         { yybegin(YYINITIAL); return symbol(CSSTokens.COMMENT); }
}

<DECLARATION_COMMENT> {
  ~"*/"                         { yybegin(DECLARATION); return symbol(CSSTokens.COMMENT); }
}

<VALUE_COMMENT> {
  ~"*/"                         { yybegin(VALUE); return symbol(CSSTokens.COMMENT); }
}

<COMMENT, DECLARATION_COMMENT, VALUE_COMMENT> {
  {COMMENT_TAIL}                { return symbol(CSSTokens.COMMENT); }
}

[^]                             { return symbol((byte) 0); }
