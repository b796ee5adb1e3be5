// Stand-in for the engine's node wrapper: a DOM node seen as a node item, equal by the DOM node.
package net.sf.saxon.sxpath;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.om.NodeInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public final class DomNodeInfo implements NodeInfo {

    private final Node node;

    public DomNodeInfo(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DomNodeInfo && ((DomNodeInfo) o).node.equals(node);
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }

    @Override
    public String toString() {
        if (node instanceof Attr) {
            return node.getNodeName() + "=\"" + node.getNodeValue() + "\"";
        }
        if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE) {
            return node.getNodeValue();
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            return node.getNodeName();
        }
    }
}
