// Stand-in for the engine's XPath tokenizer state.
package net.sf.saxon.expr.parser;

public class Tokenizer {
    public String currentTokenValue;
}
