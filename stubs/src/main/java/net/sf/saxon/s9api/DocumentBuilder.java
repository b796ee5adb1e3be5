// Stand-in for the engine's document builder: wraps an existing DOM node.
package net.sf.saxon.s9api;

import net.sf.saxon.sxpath.DomNodeInfo;

import org.w3c.dom.Node;

public class DocumentBuilder {

    public XdmNode wrap(Object node) {
        if (!(node instanceof Node)) {
            throw new IllegalArgumentException("Not a DOM node: " + node);
        }
        return new XdmNode(new DomNodeInfo((Node) node));
    }
}
