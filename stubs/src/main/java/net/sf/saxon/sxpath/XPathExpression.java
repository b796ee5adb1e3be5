// Stand-in for the engine's compiled XPath expression: parsed by Jaxen, evaluated over the DOM.
package net.sf.saxon.sxpath;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.dom.DOMXPath;

public class XPathExpression {

    private final JaxenExpression expression;
    private final NamespaceContext namespaces;

    public XPathExpression(String source, NamespaceContext namespaces) throws XPathException {
        try {
            this.expression = new JaxenExpression(new DOMXPath(source).getRootExpr());
        } catch (JaxenException e) {
            throw new XPathException("Invalid XPath expression: " + source + " (" + e.getMessage() + ")", e);
        }
        this.namespaces = namespaces;
    }

    public Expression getInternalExpression() {
        return expression;
    }

    public XPathDynamicContext createDynamicContext(Item contextItem) throws XPathException {
        // Only a wrapped DOM node is accepted here, whereas Saxon also takes an atomic value as
        // context item.
        if (!(contextItem instanceof DomNodeInfo)) {
            throw new XPathException("Context item is not a node: " + contextItem);
        }
        return new XPathDynamicContext(new JaxenContext(((DomNodeInfo) contextItem).getNode(), namespaces));
    }

    public List<Item> evaluate(XPathDynamicContext context) throws XPathException {
        return expression.evaluate(context.getXPathContextObject());
    }

    public XPathDynamicContext createDynamicContext(net.sf.saxon.Controller controller, Item contextItem) throws XPathException {
        throw new UnsupportedOperationException("XPathExpression.createDynamicContext");
    }

    public XPathDynamicContext createDynamicContext() {
        throw new UnsupportedOperationException("XPathExpression.createDynamicContext");
    }

    /**
     * Looks only at the first item, so two or more items that start with an atomic value give that
     * value's truth, not the error XPath requires.
     */
    public boolean effectiveBooleanValue(XPathDynamicContext context) throws XPathException {
        List<Item> items = evaluate(context);
        if (items.isEmpty()) {
            return false;
        }
        Item first = items.get(0);
        if (first instanceof AtomicItem) {
            return org.jaxen.function.BooleanFunction.evaluate(((AtomicItem) first).getValue(), null);
        }
        return true;
    }

    public Item evaluateSingle(XPathDynamicContext context) throws XPathException {

        List<Item> items = evaluate(context);
        return items.isEmpty() ? null : items.get(0);
    }

    public net.sf.saxon.om.SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        throw new UnsupportedOperationException("XPathExpression.iterate");
    }
}
