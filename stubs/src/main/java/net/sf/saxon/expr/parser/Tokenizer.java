// Stand-in for the engine's XPath tokenizer state.
package net.sf.saxon.expr.parser;

public class Tokenizer {
    public int currentToken;
    public String currentTokenValue;
}
