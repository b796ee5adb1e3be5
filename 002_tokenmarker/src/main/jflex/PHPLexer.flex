package com.valtevik.tokenmarker.php;

import java.util.HashMap;
import java.util.Map;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for PHP blocks, their "&lt;?php" and "?&gt;" marks included. It reads one line at a time;
 * an open comment or string is carried to the next line by the lexical state.
 */
%%

%public
%class PHPLexer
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
   * Keywords, lower case, by word.
   */
  private static final Map<String, Byte> KEYWORDS = new HashMap<String, Byte>();

  private static void keywords(byte id, String... words) {
    for (String word : words) {
      KEYWORDS.put(word, id);
    }
  }

  static {
    keywords(PHPTokens.INSTRUCTIONS, "if", "else", "elseif", "while", "do", "for", "foreach", "switch",
        "case", "default", "break", "continue", "return", "echo", "print", "include", "include_once",
        "require", "require_once", "goto", "try", "catch", "finally", "throw", "yield", "match", "endif",
        "endwhile", "endfor", "endforeach", "endswitch", "declare", "enddeclare", "list", "isset",
        "unset", "empty", "exit", "die", "eval", "as");
    keywords(PHPTokens.MODIFIERS, "public", "private", "protected", "static", "final", "abstract",
        "const", "var", "global", "readonly");
    keywords(PHPTokens.OPERATORS, "and", "or", "xor", "instanceof", "new", "clone", "insteadof");
    keywords(PHPTokens.DECLARATIVES, "function", "fn", "class", "interface", "trait", "enum",
        "namespace", "use", "extends", "implements");
    keywords(PHPTokens.PRIMITIVES, "int", "integer", "float", "double", "bool", "boolean", "string",
        "array", "object", "null", "true", "false", "void", "mixed", "callable", "iterable", "self",
        "parent");
  }

  public PHPLexer() {
    this((java.io.Reader) null);
  }

  @Override
  public String getName() {
    return "PHP";
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }
%}

WS = [ \t\f\r\n]+
IDENT = [a-zA-Z_\u0080-\uFFFF] [a-zA-Z0-9_\u0080-\uFFFF]*
NUMBER = 0 [xX] [0-9a-fA-F_]+ | 0 [bB] [01_]+ | ([0-9] [0-9_]* (\. [0-9_]*)? | \. [0-9]+) ([eE] [+\-]? [0-9]+)?
DQ_CHAR = [^\"\\] | \\ [^]
SQ_CHAR = [^\'\\] | \\ [^]
LINE_COMMENT_TAIL = ([^?\r\n] | \?+ [^?>\r\n])*
COMMENT_TAIL = ([^*] | \*+ [^*/])+ \** | \*+

%state COMMENT, DQ_STRING, SQ_STRING

%%

<YYINITIAL> {
  {WS}                          { return symbol((byte) 0); }
  "<?php" | "<?=" | "<?" | "?>" { return symbol(PHPTokens.PHP_MARKS); }
  "$"+ {IDENT}                  { return symbol(PHPTokens.VAR_NAME); }
  {IDENT}                       { Byte id = KEYWORDS.get(yytext().toLowerCase());
                                  return symbol(id == null ? 0 : id); }
  {NUMBER}                      { return symbol(PHPTokens.NUMBER); }
  \" {DQ_CHAR}* \"              { return symbol(PHPTokens.STRING_DQ); }
  \' {SQ_CHAR}* \'              { return symbol(PHPTokens.STRING_SQ); }
  \" {DQ_CHAR}*                 { yybegin(DQ_STRING); return symbol(PHPTokens.STRING_DQ); }
  \' {SQ_CHAR}*                 { yybegin(SQ_STRING); return symbol(PHPTokens.STRING_SQ); }
  "//" {LINE_COMMENT_TAIL}      { return symbol(PHPTokens.LINE_COMMENT); }
  "#" {LINE_COMMENT_TAIL}       { return symbol(PHPTokens.UNIX_COMMENT); }
  "/*" ~"*/"                    { return symbol(PHPTokens.COMMENT); }
  "/*" {COMMENT_TAIL}?          { yybegin(COMMENT); return symbol(PHPTokens.COMMENT); }
  ";"                           { return symbol(PHPTokens.SEMICOLON); }
  [(){}\[\]]                    { return symbol(PHPTokens.BRACKET); }
  ","                           { return symbol(PHPTokens.COMMA); }
  [+\-*/%=&|\^!~?:<>.@]         { return symbol(PHPTokens.OPERATOR); }
}

<DQ_STRING> {
  {DQ_CHAR}* \"                 { yybegin(YYINITIAL); return symbol(PHPTokens.STRING_DQ); }
  {DQ_CHAR}+                    { return symbol(PHPTokens.STRING_DQ); }
}

<SQ_STRING> {
  {SQ_CHAR}* \'                 { yybegin(YYINITIAL); return symbol(PHPTokens.STRING_SQ); }
  {SQ_CHAR}+                    { return symbol(PHPTokens.STRING_SQ); }
}

<COMMENT> {
  ~"*/"                         { yybegin(YYINITIAL); return symbol(PHPTokens.COMMENT); }
  {COMMENT_TAIL}                { return symbol(PHPTokens.COMMENT); }
}

[^]                             { return symbol((byte) 0); }
