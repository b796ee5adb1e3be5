// Stand-in for the engine's XPath tokenizer state.
package net.sf.saxon.expr.parser;

public class Tokenizer {
    public static final int DEFAULT_STATE = 0;
    public static final int BARE_NAME_STATE = 1;
    public static final int SEQUENCE_TYPE_STATE = 2;
    public static final int OPERATOR_STATE = 3;
    private int state = DEFAULT_STATE;
    public int currentTokenStartOffset = 0;
    public String currentTokenValue;
    public int languageLevel = 31;

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public int currentToken = Token.EOF;

    /**
     * Tokenizing is not done here: this and next and lookAhead throw
     * UnsupportedOperationException, where Saxon's tokenizer scans the input and advances
     * currentToken.
     */
    public void tokenize(String input, int start, int end) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Tokenizer.tokenize");
    }

    public void next() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Tokenizer.next");
    }

    public void lookAhead() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Tokenizer.lookAhead");
    }
}
