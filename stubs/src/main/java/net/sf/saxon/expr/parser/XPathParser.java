// Stand-in for the engine's XPath parser.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class XPathParser {
    private final Tokenizer tokenizer = new Tokenizer();
    private StaticContext env;
    private ParserExtension parserExtension = new ParserExtension();

    public void setStaticContext(StaticContext env) {
        this.env = env;
    }

    public StaticContext getStaticContext() {
        return env;
    }

    public void setParserExtension(ParserExtension extension) {
        this.parserExtension = extension;
    }

    public Expression parseExprSingle() throws XPathException {
        throw new UnsupportedOperationException("XPathParser.parseExprSingle");
    }

    public Expression makeTracer(Expression exp, StructuredQName qName) {
        return exp;
    }

    private final java.util.Deque<net.sf.saxon.expr.Binding> rangeVariables = new java.util.ArrayDeque<>();

    public void declareRangeVariable(net.sf.saxon.expr.Binding declaration) throws XPathException {
        rangeVariables.push(declaration);
    }

    public void undeclareRangeVariable() {
        rangeVariables.pop();
    }

    public void setLocation(Expression exp, int offset) {
        throw new UnsupportedOperationException("XPathParser.setLocation");
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    public void nextToken() throws XPathException {
        throw new UnsupportedOperationException("XPathParser.nextToken");
    }

    public void expect(int token) throws XPathException {
        throw new UnsupportedOperationException("XPathParser.expect");
    }

    public ItemType parseItemType() throws XPathException {
        throw new UnsupportedOperationException("XPathParser.parseItemType");
    }

    public StructuredQName makeStructuredQName(String qname, NamespaceUri defaultUri) throws XPathException {
        throw new UnsupportedOperationException("XPathParser.makeStructuredQName");
    }

    public void grumble(String message) throws XPathException {
        grumble(message, "XPST0003");
    }

    public void grumble(String message, String errorCode) throws XPathException {
        throw new XPathException(message, errorCode);
    }

    public interface Accelerator {
        Expression parse(Tokenizer t, StaticContext env, String expression, int start, int terminator);
    }
}
