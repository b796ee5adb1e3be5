package com.valtevik.tokenmarker.python;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for Python. It reads one line at a time; an open triple-quoted string is carried to the
 * next line by the lexical state.
 */
%%

%public
%class PythonLexer
%extends AbstractLexer
%unicode
%type Symbol
%function yylex
%yylexthrow LexerException

%eofval{
  return null;
%eofval}

%{
  public PythonLexer() {
    this((java.io.Reader) null);
  }

  @Override
  public String getName() {
    return "Python";
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }
%}

WS = [ \t\f\r\n]+
PREFIX = [rRuUbBfF] | [rR][bBfF] | [bBfF][rR]
DQ_CHAR = [^\"\\\r\n] | \\ [^]
SQ_CHAR = [^\'\\\r\n] | \\ [^]
IDENTIFIER = [A-Za-z_] [A-Za-z0-9_]*
DIGITS = [0-9] [0-9_]*
EXPONENT = [eE] [+\-]? {DIGITS}
NUMBER = ({DIGITS} ("." {DIGITS}?)? | "." {DIGITS}) {EXPONENT}? [jJ]? | "0" [xX] [0-9a-fA-F_]+ | "0" [oO] [0-7_]+ | "0" [bB] [01_]+

%state TRIPLE_DQ, TRIPLE_SQ

%%

<YYINITIAL> {
  {WS}                                          { return symbol((byte) 0); }
  "#" [^\r\n]*                                  { return symbol(PythonTokens.COMMENT); }
  {PREFIX}? \"\"\" ~(\"\"\")                    { return symbol(PythonTokens.STRING_DQ); }
  {PREFIX}? \'\'\' ~(\'\'\')                    { return symbol(PythonTokens.STRING_SQ); }
  {PREFIX}? \"\"\"                              { yybegin(TRIPLE_DQ); return symbol(PythonTokens.STRING_DQ); }
  {PREFIX}? \'\'\'                              { yybegin(TRIPLE_SQ); return symbol(PythonTokens.STRING_SQ); }
  {PREFIX}? \" {DQ_CHAR}* \"?                   { return symbol(PythonTokens.STRING_DQ); }
  {PREFIX}? \' {SQ_CHAR}* \'?                   { return symbol(PythonTokens.STRING_SQ); }
  "False" | "None" | "True" | "and" | "as" | "assert" | "async" | "await" | "break" | "class"
  | "continue" | "def" | "del" | "elif" | "else" | "except" | "finally" | "for" | "from"
  | "global" | "if" | "import" | "in" | "is" | "lambda" | "nonlocal" | "not" | "or" | "pass"
  | "raise" | "return" | "try" | "while" | "with" | "yield"
                                                { return symbol(PythonTokens.KEYWORD); }
  "bool" | "bytearray" | "bytes" | "complex" | "dict" | "float" | "frozenset" | "int" | "list"
  | "memoryview" | "object" | "range" | "set" | "str" | "tuple" | "type"
                                                { return symbol(PythonTokens.TYPE); }
  {IDENTIFIER}                                  { return symbol(PythonTokens.IDENTIFIER); }
  {NUMBER}                                      { return symbol(PythonTokens.NUMBER); }
  [()\[\]{}]                                    { return symbol(PythonTokens.BRACKET); }
  [+\-*/%@&|\^~<>=!.,:;]+                       { return symbol(PythonTokens.OPERATOR); }
  [^]                                           { return symbol((byte) 0); }
}

<TRIPLE_DQ> {
  ~(\"\"\")                                     { yybegin(YYINITIAL); return symbol(PythonTokens.STRING_DQ); }
  [^\"]+ | \"                                   { return symbol(PythonTokens.STRING_DQ); }
}

<TRIPLE_SQ> {
  ~(\'\'\')                                     { yybegin(YYINITIAL); return symbol(PythonTokens.STRING_SQ); }
  [^\']+ | \'                                   { return symbol(PythonTokens.STRING_SQ); }
}
