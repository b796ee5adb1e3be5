// Stand-in for the engine's compiled query.
package net.sf.saxon.query;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XQueryExpression {
    public SequenceIterator iterator(DynamicQueryContext env) throws XPathException {
        // The engine runs the query and returns its results here, but this stub always throws.
        throw new UnsupportedOperationException("XQueryExpression.iterator");
    }

    protected net.sf.saxon.expr.Expression expression;
    protected net.sf.saxon.expr.instruct.SlotManager stackFrameMap;
    protected net.sf.saxon.expr.instruct.Executable executable;
    protected QueryModule mainModule;

    public XQueryExpression() {
    }

    public XQueryExpression(net.sf.saxon.expr.Expression exp, QueryModule mainModule, boolean streaming)
            throws XPathException {
        this.expression = exp;
        this.mainModule = mainModule;
        this.executable = mainModule.getExecutable();
    }

    public net.sf.saxon.expr.Expression getExpression() {
        return expression;
    }

    public net.sf.saxon.expr.instruct.Executable getExecutable() {
        return executable;
    }

    protected void processQuery(net.sf.saxon.event.Outputter dest, net.sf.saxon.expr.XPathContext context)
            throws XPathException {
        throw new UnsupportedOperationException("XQueryExpression.processQuery");
    }

    public boolean isUpdateQuery() {
        return false;
    }

    /**
     * The engine records this flag, but this stub ignores it and reports projection as never
     * allowed.
     */
    public void setAllowDocumentProjection(boolean allowed) {
    }

    public boolean isDocumentProjectionAllowed() {
        return false;
    }

    public net.sf.saxon.Controller newController(DynamicQueryContext env) throws XPathException {
        throw new UnsupportedOperationException("XQueryExpression.newController");
    }

    public java.util.Set<net.sf.saxon.om.MutableNodeInfo> runUpdate(DynamicQueryContext dynamicEnv) throws XPathException {
        throw new XPathException("Calling runUpdate() on a non-updating query");
    }

    public void runUpdate(DynamicQueryContext dynamicEnv, UpdateAgent agent) throws XPathException {
        throw new XPathException("Calling runUpdate() on a non-updating query");
    }

    public void runStreamed(DynamicQueryContext dynamicEnv, javax.xml.transform.Source source,
                            javax.xml.transform.Result result, java.util.Properties outputProperties)
            throws XPathException {
        throw new XPathException("Streaming requires the licensed edition");
    }

    /**
     * The engine prints the path map here, but this stub prints nothing.
     */
    public void explainPathMap() {
    }

    protected net.sf.saxon.expr.XPathContextMajor initialContext(DynamicQueryContext dynamicEnv,
                                                                 net.sf.saxon.Controller controller) throws XPathException {
        throw new UnsupportedOperationException("XQueryExpression.initialContext");
    }

    protected java.util.Properties validateOutputProperties(net.sf.saxon.Controller controller,
                                                            java.util.Properties outputProperties) throws XPathException {
        throw new UnsupportedOperationException("XQueryExpression.validateOutputProperties");
    }

    protected void closeStreamIfNecessary(javax.xml.transform.stream.StreamResult result, boolean mustClose)
            throws XPathException {
        throw new UnsupportedOperationException("XQueryExpression.closeStreamIfNecessary");
    }
}
