// Stand-in for the engine's XPath parser.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class XPathParser {
    protected Tokenizer t = new Tokenizer();
    protected StaticContext env;
    protected net.sf.saxon.z.IntPredicateProxy charChecker;
    private net.sf.saxon.om.QNameParser qNameParser;

    public XPathParser() {
    }

    public XPathParser(StaticContext env) {
        this.env = env;
    }

    public void setQNameParser(net.sf.saxon.om.QNameParser qp) {
        this.qNameParser = qp;
    }

    public Expression parse(String expression, int start, int terminator, StaticContext env) throws XPathException {
        throw new UnsupportedOperationException("XPathParser.parse");
    }

    public net.sf.saxon.value.SequenceType parseSequenceType(String input, StaticContext env) throws XPathException {
        throw new UnsupportedOperationException("XPathParser.parseSequenceType");
    }

    protected Expression parseRelativePath() throws XPathException {
        throw new UnsupportedOperationException("XPathParser.parseRelativePath");
    }

    protected net.sf.saxon.pattern.NodeTest parseNodeTest(short nodeType) throws XPathException {
        throw new UnsupportedOperationException("XPathParser.parseNodeTest");
    }

    protected String currentTokenDisplay() {
        return t.currentTokenValue;
    }

    public net.sf.saxon.s9api.Location makeLocation() {
        throw new UnsupportedOperationException("XPathParser.makeLocation");
    }

    public void setLocation(Expression exp) {
        throw new UnsupportedOperationException("XPathParser.setLocation");
    }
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

    /**
     * The expression comes back unchanged even when a code injector is set, whereas Saxon passes
     * it to the injector to wrap it for tracing.
     */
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
        return t;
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

    private CodeInjector codeInjector;

    private int catchDepth;
    private boolean allowAbsentExpression;

    public void setCatchDepth(int depth) {
        this.catchDepth = depth;
    }

    public void setAllowAbsentExpression(boolean allowEmpty) {
        this.allowAbsentExpression = allowEmpty;
    }

    public void setCodeInjector(CodeInjector injector) {
        this.codeInjector = injector;
    }

    public CodeInjector getCodeInjector() {
        return codeInjector;
    }

    /**
     * The accelerator is stored but parse never uses it, since parse throws
     * UnsupportedOperationException before any parsing, while Saxon's parse reads the expression
     * and builds its tree.
     */
    private Accelerator accelerator;

    public void setAccelerator(Accelerator accelerator) {
        this.accelerator = accelerator;
    }
}
