package com.welromex.ee.validate;

import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.IndexedStack;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * This class keeps track of inheritable attributes notified for each open element,
 * so that they can be combined with the attributes of an element
 */

public class AttributeInheritor extends ProxyReceiver {

    private final IndexedStack<AttributeMap> inheritedAttributeStack = new IndexedStack<>();
    private final Stack<NodeName> elementNameStack = new Stack<>();
    private final Stack<NamespaceMap> namespaceMapStack = new Stack<>();
    private AttributeMap bufferedAttributes;
    /**
     * Becomes false the first time any inheritable attribute is notified and never resets, so
     * hasInheritedAttributes() may stay true after those elements have closed.
     */
    private boolean empty = true;
    private NodeInfo elementNode;

    public AttributeInheritor(Receiver next) {
        super(next);
    }

    /**
     * Notify the start of an element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        bufferedAttributes = attributes;
        // Each open element gets its own entry, initially empty, so that the three stacks stay in
        // step with the element nesting.
        inheritedAttributeStack.push(EmptyAttributeMap.getInstance());
        elementNameStack.push(elemName);
        namespaceMapStack.push(namespaces);
        // Any cached skeleton node belongs to the previous element and must be rebuilt for this
        // one.
        elementNode = null;
        super.startElement(elemName, type, attributes, namespaces, location, properties);

    }

    /**
     * Notify the end of an element
     */

    @Override
    public void endElement() throws XPathException {
        inheritedAttributeStack.pop();
        this.elementNameStack.pop();
        this.namespaceMapStack.pop();
        super.endElement();
    }

    /**
     * Adds the attribute to the entry of the innermost open element. It must be called after that
     * element's startElement, or the stack pop fails.
     */
    public void notifyInheritableAttribute(NodeName nameCode, String value, Location location, int properties) {
        AttributeMap atts = inheritedAttributeStack.pop();
        atts = atts.put(new AttributeInfo(nameCode, BuiltInAtomicType.UNTYPED_ATOMIC, value, location, properties));
        inheritedAttributeStack.push(atts);
        empty = false;
    }

    /**
     * Create an AttributeMap containing the inherited attributes,
     * leaving out any attribute whose name is already present in the supplied AttributeMap.
     *
     * @param initialAtts the initial attributes
     * @return an AttributeMap containing both the original attributes and the inherited attributes
     * not already present
     */

    public AttributeMap gatherInheritedAttributes(AttributeMap initialAtts) {
        // The walk runs from the innermost element outward. An attribute name is added only if it
        // is not already present, so nearer ancestors and the element's own attributes take
        // precedence over outer ones.
        for (int i = inheritedAttributeStack.size() - 1; i >= 0; i--) {
            AttributeMap ac = inheritedAttributeStack.get(i);
            for (AttributeInfo att : ac) {
                NodeName nc = att.getNodeName();
                if (initialAtts.get(nc) == null) {
                    AttributeInfo newAtt = new AttributeInfo(nc, BuiltInAtomicType.UNTYPED_ATOMIC, att.getValue(), att.getLocation(), att.getProperties());
                    initialAtts = initialAtts.put(newAtt);
                }
            }
        }
        return initialAtts;
    }

    /**
     * Test whether there are any inherited attributes
     */
    public boolean hasInheritedAttributes() {
        return !empty;
    }

    NodeInfo createSkeletonElementNode() throws XPathException {
        // The node is built at most once per element and cached until the next startElement.
        if (elementNode == null) {
            int len = bufferedAttributes.size();
            TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
            builder.setSystemId(systemId);
            // These are size hints for a tiny tree holding one element plus its attributes, with
            // two extra attribute slots to spare.
            Statistics stats = new Statistics(2, len + 2, 20, 16);
            builder.setStatistics(stats);
            builder.open();
            AttributeMap allAttributes = bufferedAttributes;
            if (hasInheritedAttributes()) {
                allAttributes = gatherInheritedAttributes(allAttributes);
            }
            // The element is annotated as untyped and given no content; only its name, attributes
            // and namespaces are reproduced.
            builder.startElement(elementNameStack.peek(), Untyped.getInstance(), allAttributes, namespaceMapStack.peek(), Loc.NONE, 0);
            builder.endElement();
            elementNode = builder.getCurrentRoot();
        }
        return elementNode;
    }
}
