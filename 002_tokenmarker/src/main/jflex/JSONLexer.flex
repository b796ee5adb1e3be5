package com.valtevik.tokenmarker.json;

import java.util.HashMap;
import java.util.Map;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for JSON and, with the schema flag, JSON Schema. It reads one line at a time; an open
 * string or comment is carried to the next line by the lexical state.
 */
%%

%public
%class JSONLexer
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
   * JSON Schema keywords, by property name.
   */
  private static final Map<String, Byte> SCHEMA_KEYWORDS = new HashMap<String, Byte>();

  private static void keywords(byte id, String... names) {
    for (String name : names) {
      SCHEMA_KEYWORDS.put(name, id);
    }
  }

  static {
    keywords(JSONTokens.SCHEMA, "$schema");
    keywords(JSONTokens.SCHEMA_COMMENT, "description", "$comment");
    keywords(JSONTokens.DEFINITIONS, "definitions", "$defs");
    keywords(JSONTokens.ITEMS, "items", "prefixItems", "additionalItems", "unevaluatedItems", "contains");
    keywords(JSONTokens.PROPERTIES, "properties", "additionalProperties", "unevaluatedProperties",
        "propertyNames", "dependentSchemas", "dependencies");
    keywords(JSONTokens.ANNOTATION, "title", "default", "examples", "readOnly", "writeOnly", "deprecated");
    keywords(JSONTokens.TYPE, "type", "enum", "const");
    keywords(JSONTokens.CONDITIONAL, "if", "then", "else");
    keywords(JSONTokens.PATTERN, "pattern", "patternProperties");
    keywords(JSONTokens.COMPOSITION, "allOf", "anyOf", "oneOf", "not");
    keywords(JSONTokens.KEYWORDS, "$id", "$ref", "$anchor", "$dynamicRef", "$dynamicAnchor", "$vocabulary",
        "required", "dependentRequired", "format", "minimum", "maximum", "exclusiveMinimum",
        "exclusiveMaximum", "multipleOf", "minLength", "maxLength", "minItems", "maxItems", "uniqueItems",
        "minContains", "maxContains", "minProperties", "maxProperties", "contentEncoding",
        "contentMediaType", "contentSchema");
  }

  /**
   * Whether JSON Schema keywords get their own ids.
   */
  private boolean schema;

  /**
   * @param schema <code>true</code> to mark JSON Schema keywords.
   */
  public JSONLexer(boolean schema) {
    this((java.io.Reader) null);
    this.schema = schema;
  }

  @Override
  public String getName() {
    return "JSON";
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }

  /**
   * A property name: a schema keyword in schema mode, otherwise a plain property.
   */
  private Symbol property() {
    if (schema) {
      String text = yytext();
      Byte id = SCHEMA_KEYWORDS.get(text.substring(1, text.length() - 1));
      if (id != null) {
        return symbol(id);
      }
    }
    return symbol(JSONTokens.PROPERTY);
  }
%}

WS = [ \t\f\r\n]+
DQ_CHAR = [^\"\\\r\n] | \\ [^\r\n]
SQ_CHAR = [^\'\\\r\n] | \\ [^\r\n]
DQ_STRING = \" {DQ_CHAR}* \"
SQ_STRING = \' {SQ_CHAR}* \'
NUMBER = -? (0 | [1-9][0-9]*) (\. [0-9]+)? ([eE] [+\-]? [0-9]+)?
COMMENT_TAIL = ([^*] | \*+ [^*/])+ \** | \*+

%state DQ_STRING, SQ_STRING, COMMENT

%%

<YYINITIAL> {
  {WS}                          { return symbol((byte) 0); }
  {DQ_STRING} / {WS}? ":"       { return property(); }
  {SQ_STRING} / {WS}? ":"       { return property(); }
  {DQ_STRING}                   { return symbol(JSONTokens.VALUE_DQ); }
  {SQ_STRING}                   { return symbol(JSONTokens.VALUE_SQ); }
  \" {DQ_CHAR}* \\?             { yybegin(DQ_STRING); return symbol(JSONTokens.VALUE_DQ); }
  \' {SQ_CHAR}* \\?             { yybegin(SQ_STRING); return symbol(JSONTokens.VALUE_SQ); }
  "true" | "false"              { return symbol(JSONTokens.BOOLEAN); }
  "null"                        { return symbol(JSONTokens.NULL); }
  {NUMBER}                      { return symbol(JSONTokens.NUMBER); }
  ":"                           { return symbol(JSONTokens.COLON); }
  ","                           { return symbol(JSONTokens.COMMA); }
  "//" [^\r\n]*                 { return symbol(JSONTokens.MULTI_LINE_COMMENT); }
  "/*" ~"*/"                    { return symbol(JSONTokens.MULTI_LINE_COMMENT); }
  "/*" {COMMENT_TAIL}?          { yybegin(COMMENT); return symbol(JSONTokens.MULTI_LINE_COMMENT); }
  [a-zA-Z_$][a-zA-Z0-9_$]*      { return symbol((byte) 0); }
  [^]                           { return symbol((byte) 0); }
}

<DQ_STRING> {
  {DQ_CHAR}* \"                 { yybegin(YYINITIAL); return symbol(JSONTokens.VALUE_DQ); }
  {DQ_CHAR}+ \\? | \\           { return symbol(JSONTokens.VALUE_DQ); }
  [\r\n]+                       { return symbol(JSONTokens.VALUE_DQ); }
}

<SQ_STRING> {
  {SQ_CHAR}* \'                 { yybegin(YYINITIAL); return symbol(JSONTokens.VALUE_SQ); }
  {SQ_CHAR}+ \\? | \\           { return symbol(JSONTokens.VALUE_SQ); }
  [\r\n]+                       { return symbol(JSONTokens.VALUE_SQ); }
}

<COMMENT> {
  ~"*/"                         { yybegin(YYINITIAL); return symbol(JSONTokens.MULTI_LINE_COMMENT); }
  {COMMENT_TAIL}                { return symbol(JSONTokens.MULTI_LINE_COMMENT); }
}
