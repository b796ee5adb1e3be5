// Stand-in for the engine's token.
package net.sf.saxon.expr.parser;

public class Token {
}
