// Stand-in for the engine's dynamic context: the context node and the Jaxen support objects.
package net.sf.saxon.sxpath;

import java.util.Collections;

import net.sf.saxon.expr.XPathContext;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.NamespaceContext;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.dom.DocumentNavigator;
import org.w3c.dom.Node;

final class JaxenContext implements XPathContext {

    private final Node contextNode;
    private final ContextSupport support;

    JaxenContext(Node contextNode, NamespaceContext namespaces) {
        this.contextNode = contextNode;
        this.support = new ContextSupport(namespaces, XPathFunctionContext.getInstance(),
                new SimpleVariableContext(), DocumentNavigator.getInstance());
    }

    Context newJaxenContext() {
        Context context = new Context(support);
        context.setNodeSet(Collections.singletonList(contextNode));
        context.setPosition(1);
        context.setSize(1);
        return context;
    }
}
