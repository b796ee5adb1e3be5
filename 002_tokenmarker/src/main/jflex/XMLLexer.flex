package com.valtevik.tokenmarker.xml;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for XML. A start tag without attributes is one token ("&lt;a&gt;", "&lt;a/&gt;"), otherwise
 * "&lt;a" opens it and "&gt;" or "/&gt;" closes it, with attribute names and blanks, "=" and the
 * quoted values between. It reads one line at a time; an open tag, attribute value, comment,
 * CDATA section, processing instruction or DOCTYPE is carried to the next line by the lexical state.
 */
%%

%public
%class XMLLexer
%extends AbstractLexer
%unicode
%type Symbol
%function yylex
%yylexthrow LexerException

%eofval{
  return null;
%eofval}

%{
  /**
   * Whether entity references inside attribute values get their own id.
   */
  private boolean entitiesInValues;

  /**
   * @param entitiesInValues <code>true</code> to mark entity references inside attribute values.
   */
  public XMLLexer(boolean entitiesInValues) {
    this((java.io.Reader) null);
    this.entitiesInValues = entitiesInValues;
  }

  @Override
  public String getName() {
    return "XML";
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }

  /**
   * A complete quoted value; one holding references is marked piece by piece when they count.
   */
  private Symbol value(byte id, int pieceState) {
    int ampersand = yytext().indexOf('&');
    if (entitiesInValues && ampersand > 0) {
      yypushback(yylength() - ampersand);
      yybegin(pieceState);
    }
    return symbol(id);
  }
%}

WS = [ \t\f\r\n]+
NAME_START = [a-zA-Z_:\u00C0-\uFFFF]
NAME = {NAME_START} ({NAME_START} | [0-9.\-\u00B7])*
ENTITY = & ({NAME} | "#" [0-9]+ | "#" [xX] [0-9a-fA-F]+) ;
COMMENT_TAIL = ([^\-] | "-" [^\-] | "-" "-"+ [^\->])+ "-"* | "-"+
CDATA_TAIL = ([^\]] | "]" [^\]] | "]" "]"+ [^\]>])+ "]"* | "]"+
PI_TAIL = ([^?] | \?+ [^?>])+ \?* | \?+

%state TAG, END_TAG, DQ_VALUE, SQ_VALUE, COMMENT, CDATA, PI, XML_HEADER, DOCTYPE, DOCTYPE_INNER

%%

<YYINITIAL> {
  [^<&]+                        { return symbol((byte) 0); }
  {ENTITY}                      { return symbol(XMLTokens.ENTITY); }
  "<!--" ~"-->"                 { return symbol(XMLTokens.COMMENT); }
  "<!--" {COMMENT_TAIL}?        { yybegin(COMMENT); return symbol(XMLTokens.COMMENT); }
  "<![CDATA[" ~"]]>"            { return symbol(XMLTokens.CDATA); }
  "<![CDATA[" {CDATA_TAIL}?     { yybegin(CDATA); return symbol(XMLTokens.CDATA); }
  "<?xml" {WS} ~"?>"            { return symbol(XMLTokens.XML_HEADER); }
  "<?xml" {WS} {PI_TAIL}?       { yybegin(XML_HEADER); return symbol(XMLTokens.XML_HEADER); }
  "<?" ~"?>"                    { return symbol(XMLTokens.PI); }
  "<?" {PI_TAIL}?               { yybegin(PI); return symbol(XMLTokens.PI); }
  "<!DOCTYPE"                   { yybegin(DOCTYPE); return symbol(XMLTokens.DOCTYPE); }
  "<" {NAME} "/"? ">"           { return symbol(XMLTokens.XML_TAG); }
  "<" {NAME}                    { yybegin(TAG); return symbol(XMLTokens.XML_TAG); }
  "</" {NAME} {WS}? ">"         { return symbol(XMLTokens.XML_TAG); }
  "</" {NAME}                   { yybegin(END_TAG); return symbol(XMLTokens.XML_TAG); }
}

<TAG> {
  {WS} | {NAME}                 { return symbol(XMLTokens.ATTRIBUTE_NAME); }
  "="                           { return symbol(XMLTokens.EQ); }
  \" [^\"]* \"                  { return value(XMLTokens.ATTRIBUTE_VALUE_DQ, DQ_VALUE); }
  \' [^\']* \'                  { return value(XMLTokens.ATTRIBUTE_VALUE_SQ, SQ_VALUE); }
  \" [^\"&]*                    { yybegin(DQ_VALUE); return symbol(XMLTokens.ATTRIBUTE_VALUE_DQ); }
  \' [^\'&]*                    { yybegin(SQ_VALUE); return symbol(XMLTokens.ATTRIBUTE_VALUE_SQ); }
  "/"? ">"                      { yybegin(YYINITIAL); return symbol(XMLTokens.XML_TAG); }
  "<" {NAME}                    { return symbol(XMLTokens.XML_TAG); }
}

<END_TAG> {
  {WS}                          { return symbol(XMLTokens.ATTRIBUTE_NAME); }
  ">"                           { yybegin(YYINITIAL); return symbol(XMLTokens.XML_TAG); }
}

<DQ_VALUE> {
  [^\"&]* \"                    { yybegin(TAG); return symbol(XMLTokens.ATTRIBUTE_VALUE_DQ); }
  [^\"&]+ | &                   { return symbol(XMLTokens.ATTRIBUTE_VALUE_DQ); }
  {ENTITY}                      { return symbol(entitiesInValues ? XMLTokens.ENTITY : XMLTokens.ATTRIBUTE_VALUE_DQ); }
}

<SQ_VALUE> {
  [^\'&]* \'                    { yybegin(TAG); return symbol(XMLTokens.ATTRIBUTE_VALUE_SQ); }
  [^\'&]+ | &                   { return symbol(XMLTokens.ATTRIBUTE_VALUE_SQ); }
  {ENTITY}                      { return symbol(entitiesInValues ? XMLTokens.ENTITY : XMLTokens.ATTRIBUTE_VALUE_SQ); }
}

<COMMENT> {
  ~"-->"                        { yybegin(YYINITIAL); return symbol(XMLTokens.COMMENT); }
  {COMMENT_TAIL}                { return symbol(XMLTokens.COMMENT); }
}

<CDATA> {
  ~"]]>"                        { yybegin(YYINITIAL); return symbol(XMLTokens.CDATA); }
  {CDATA_TAIL}                  { return symbol(XMLTokens.CDATA); }
}

<PI> {
  ~"?>"                         { yybegin(YYINITIAL); return symbol(XMLTokens.PI); }
  {PI_TAIL}                     { return symbol(XMLTokens.PI); }
}

<XML_HEADER> {
  ~"?>"                         { yybegin(YYINITIAL); return symbol(XMLTokens.XML_HEADER); }
  {PI_TAIL}                     { return symbol(XMLTokens.XML_HEADER); }
}

<DOCTYPE> {
  [^\[>]+                       { return symbol(XMLTokens.DOCTYPE); }
  "["                           { yybegin(DOCTYPE_INNER); return symbol(XMLTokens.DOCTYPE_INNER); }
  ">"                           { yybegin(YYINITIAL); return symbol(XMLTokens.DOCTYPE); }
}

<DOCTYPE_INNER> {
  [^\]]+                        { return symbol(XMLTokens.DOCTYPE_INNER); }
  "]"                           { yybegin(DOCTYPE); return symbol(XMLTokens.DOCTYPE_INNER); }
}

<YYINITIAL> [^]                 { return symbol((byte) 0); }
<TAG> [^]                       { return symbol(XMLTokens.ATTRIBUTE_NAME); }
[^]                             { return symbol(XMLTokens.XML_TAG); }
