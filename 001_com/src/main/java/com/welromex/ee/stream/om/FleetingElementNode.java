package com.welromex.ee.stream.om;

import java.util.Objects;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * An element in a streamed tree. It holds its attributes and in-scope namespaces so that the
 * attribute and namespace axes can still be read once the start tag has been passed.
 */
public class FleetingElementNode extends FleetingParentNode {
    private AttributeMap attributeMap;
    private NamespaceMap inScopeNamespaces;

    /**
     * Create an element node
     *
     * @param name the element name
     * @param type the type annotation
     */

    public FleetingElementNode(NodeName name, SchemaType type) {
        // This form leaves attributes and namespaces null. setAttributes and setNamespaceMap must
        // be called before the attribute axis, attribute lookups or notify are used.
        setNodeKind(Type.ELEMENT);
        setNodeName(name);
        setTypeAnnotation(type);
    }

    public FleetingElementNode(NodeName name, SchemaType type, AttributeMap attributes, NamespaceMap namespaces) {
        setNodeKind(Type.ELEMENT);
        setNodeName(name);
        setTypeAnnotation(type);
        setAttributes(attributes);
        setNamespaceMap(namespaces);
    }

    public void setNamespaceMap(NamespaceMap namespaces) {
        this.inScopeNamespaces = namespaces;
    }

    /**
     * Get all namespace bindings that are in scope for this node
     *
     * @return the in-scope namespace map
     */
    @Override
    public NamespaceMap getAllNamespaces() {
        return inScopeNamespaces;
    }

    public void setAttributes(AttributeMap attributes) {
        this.attributeMap = attributes;
    }

    /**
     * Copy this node to a given outputter (not supported)
     */

    @Override
    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        throw new UnsupportedOperationException("copy() is not supported for streamed " +
                                                        Err.wrap(getDisplayName(), Err.ELEMENT) + " element node");
    }

    @Override
    public AxisIterator iterateAxis(int axisNumber, final NodePredicate nodeTest) {
        switch (axisNumber) {
            case AxisInfo.NAMESPACE:
                return NamespaceNode.makeIterator(this, nodeTest);
            case AxisInfo.ATTRIBUTE:
                // With no attributes, no iterator needs to be built.
                if (attributeMap.size() == 0) {
                    return EmptyIterator.ofNodes();
                }
                // A name test can match at most one attribute, so look it up by fingerprint
                // instead of scanning the whole map.
                if (nodeTest instanceof NameTest) {
                    AttributeInfo att = attributeMap.getByFingerprint(
                            ((NameTest) nodeTest).getFingerprint(), getConfiguration().getNamePool());
                    return att == null
                            ? EmptyIterator.ofNodes()
                            : SingleNodeIterator.makeIterator(makeAttributeNode(att));
                } else {
                    // Any other test, such as a node-kind or wildcard test, filters over every
                    // attribute in map order.
                    AttributeIterator base = new AttributeIterator(this, attributeMap);
                    return new Navigator.AxisFilter(base, nodeTest);
                }
            default:
                return super.iterateAxis(axisNumber, nodeTest);
        }
    }

    /**
     * Each call builds a new node with a new node number, so two calls for the same attribute give
     * distinct objects. Equality and hashing for attributes therefore go by parent and name.
     */
    public FleetingNode makeAttributeNode(AttributeInfo attInfo) {
        Objects.requireNonNull(attInfo);
        FleetingNode attr = new FleetingNode();
        // setParent must come first: it copies root from this element and draws the node number.
        attr.setParent(this);
        attr.setNodeKind(Type.ATTRIBUTE);
        attr.setNodeName(attInfo.getNodeName());
        attr.setTypeAnnotation(attInfo.getType());
        attr.setStringValue(StringView.tidy(attInfo.getValue()));
        return attr;
    }


    /**
     * Get the attribute list for this element node.
     *
     * @return the attribute map
     */
    public AttributeMap getAttributes() {
        return attributeMap;
    }

    /**
     * Get the in-scope namespaces for this element node.
     *
     * @return the in-scope namespace map
     */

    @Override
    public NamespaceMap getInScopeNamespaces() {
        return inScopeNamespaces;
    }

    /**
     * Get the value of a given attribute of this node
     *
     * @param uri   the namespace uri of the attribute name
     * @param local the local part of the attribute name
     * @return the attribute value if it exists or null if not
     */

    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        return attributeMap.getValue(uri, local);
    }

    /**
     * Get the index position of an attribute node in the attribute list
     *
     * @param uri   the namespace URI of the attribute
     * @param local the local part of the attribute
     * @return the index position if it exists or Integer.MAX_VALUE if not
     */

    public int getAttributeIndex(NamespaceUri uri, String local) {
        // Zero-based: the third attribute in the map gives 2. Integer.MAX_VALUE means the
        // attribute is absent.
        int i = 0;

        for (AttributeInfo att : attributeMap) {
            NodeName nn = att.getNodeName();
            if (nn.hasURI(uri) && nn.getLocalPart().equals(local)) {
                return i;
            }
            i++;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Compare the order of two nodes identified by name. This is used to determine the relative order of
     * two attributes in the attribute list.
     */

    public int compareAttributeOrder(NodeName one, NodeName two) {
        // Whichever name occurs first in the map comes first. Only one of the two needs to be
        // present to get an answer.
        if (one.equals(two)) {
            return 0;
        }
        for (AttributeInfo att : attributeMap) {
            NodeName nn = att.getNodeName();
            if (nn.equals(one)) {
                return -1;
            }
            if (nn.equals(two)) {
                return +1;
            }
        }
        // Reached only when neither name is in the map.
        throw new IllegalStateException("Attribute not found in attribute list");

    }

    /**
     * Get the index position of a namespace node
     *
     * @param prefix the namespace prefix (zero-length string for the default namespace)
     * @return the index position if it exists or -1 if not
     */

    public int getNamespaceNodeIndex(String prefix) {
        // Counting is one-based: the first binding from the namespace axis gives 1, the second
        // gives 2.
        int index = 0;
        AxisIterator iter = iterateAxis(AxisInfo.NAMESPACE);
        NodeInfo node;
        while ((node = iter.next()) != null) {
            index++;
            if (node.getLocalPart().equals(prefix)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void notify(Receiver out) throws XPathException {
        // The element itself is passed as the location.
        out.startElement(getNodeName(), getSchemaType(), getAttributes(), getAllNamespaces(), this, 0);
    }


}
