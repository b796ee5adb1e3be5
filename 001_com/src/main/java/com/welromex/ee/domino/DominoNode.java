/*
 * Presents one node of a DominoTree as a Saxon node, identified only by the tree and its node
 * number. Most answers come from the tree's parallel arrays (depth, next, nameCode) or from the
 * DOM node the tree maps that number to. Axis navigation chooses among the tree's own iterators,
 * Saxon's generic Navigator helpers, and the DOM attribute map for the attribute axis. Document
 * order is node-number order, and the parent is looked up lazily and cached. Text values split
 * over merged DOM text siblings are reassembled when requested.
 */
package com.welromex.ee.domino;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.dom.DOMNodeWrapper;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodePredicate;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.NodeListIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;
import net.sf.saxon.tree.tiny.AncestorIterator;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualNode;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a node in a tree when the Domino implementation is used.
 */

public class DominoNode implements NodeInfo, VirtualNode {

    private final DominoTree tree;
    private final int nodeNr;
    /**
     * Cached parent, set by the second constructor, setParentNode or getParent. When the lookup
     * finds no parent, null is stored, so the lookup is repeated on the next call.
     */
    private DominoNode parent;

    public DominoNode(DominoTree tree, int nodeNr) {
        this.tree = tree;
        this.nodeNr = nodeNr;
    }

    public DominoNode(DominoTree tree, int nodeNr, DominoNode parent) {
        this.tree = tree;
        this.nodeNr = nodeNr;
        this.parent = parent;
    }

    public final int getNodeNr() {
        return nodeNr;
    }


    protected void setParentNode(DominoNode parent) {
        this.parent = parent;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    public Node getDomNode() {
        return tree.getDomNode(nodeNr);
    }

    /**
     * Node numbers follow document order, so their difference orders two Domino nodes: numbers 7
     * and 3 give c = 4 and a result of 1. Attribute and namespace nodes do the comparison
     * themselves, and the sign is flipped.
     */
    public int compareOrder(NodeInfo other) {
        if (other instanceof DominoNode) {
            int c = nodeNr - ((DominoNode) other).nodeNr;
            return Integer.compare(c, 0);
        } else if (other instanceof DominoAttr) {
            return -other.compareOrder(this);
        } else if (other instanceof NamespaceNode) {
            return -other.compareOrder(this);
        } else {
            throw new AssertionError(other.getClass());
        }
    }

    /**
     * Determine whether this node is an ancestor of a given node, or the node itself
     * @param d the potential descendant
     * @return true if this node is an ancestor of the given node d, or is d itself
     */
    public boolean isAncestorOrSelf(NodeInfo d) {
        // An attribute lies inside this subtree exactly when its parent element does.
        if (d instanceof DominoAttr) {
            return isAncestorOrSelf(d.getParent());
        } else if (d instanceof DominoNode) {
            if (tree != ((DominoNode)d).tree) {
                return false;
            } else {
                int dn = ((DominoNode) d).nodeNr;
                // A descendant always has a larger number than its ancestor, so a smaller or equal
                // number settles the answer at once.
                if (this.nodeNr > dn) {
                    return false;
                } else if (this.nodeNr == dn) {
                    return true;
                }
                if (!hasChildNodes()) {
                    return false;
                }
                // A node at the same depth or shallower cannot be a descendant.
                if (tree.depth[nodeNr] >= tree.depth[dn]) {
                    return false;
                }
                // Follows next pointers from this node to find where its subtree ends. A pointer
                // beyond d, a negative pointer, or reaching a depth-0 node means d is inside. A
                // pointer from n to a number at or after n but not beyond d means d is outside,
                // and a pointer below n continues the walk from there. Example: this = 4 and d =
                // 9, with next[4] = 12, gives true; with next[4] = 6 it gives false.
                int n = nodeNr;
                while (true) {     // find the next sibling of n
                    int nextSib = tree.next[n];
                    if (nextSib > dn || nextSib < 0) {
                        return true;
                    } else {
                        if (tree.depth[nextSib] == 0) {
                            return true;
                        } else if (nextSib >= n) {
                            // a following sibling at or before d: d is not inside this subtree
                            return false;
                        } else {
                            n = nextSib;
                        }
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The id is "d", the tree's document number, the letter for the node kind, and the node
     * number. So document 3, node 17 gives "d3", the kind letter, then "17", which is distinct
     * across trees and nodes.
     */
    public void generateId(StringBuilder buffer) {
        buffer.append("d");
        buffer.append(Long.toString(tree.getDocumentNumber()));
        buffer.append(TinyNodeImpl.NODE_LETTER[getNodeKind()]);
        buffer.append(Integer.toString(nodeNr));
    }

    public  void setSystemId(String systemId){}


    /**
     * An empty namespace URI is passed to the DOM as null, which is how getNamedItemNS denotes no
     * namespace. The hasAttributes flag spares a DOM lookup for elements without attributes.
     */
    public String getAttributeValue(NamespaceUri uri, String local) {
        if (hasAttributes()) {
            String ns = uri.isEmpty() ? null : uri.toString();
            Node att = this.getDomNode().getAttributes().getNamedItemNS(ns, local);
            return att == null ? null : att.getNodeValue();
        } else {
            return null;
        }
    }

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        throw new UnsupportedOperationException();
    }

    public NamespaceMap getAllNamespaces() {
        return tree.getNamespaceMap(nodeNr);
    }

    /**
     * Elements use the DOM qualified name including any prefix, processing instructions use their
     * local part from the name pool, and all other kinds have no name.
     */
    public String getDisplayName() {
        if (getNodeKind() == Type.ELEMENT) {
            return getDomNode().getNodeName();
        } else if (getNodeKind() == Type.PROCESSING_INSTRUCTION) {
            return getLocalPart();
        } else {
            return "";
        }
    }

    public int getFingerprint() {
        return tree.getFingerprint(nodeNr);
    }

    public int getLineNumber() {
        return -1;
    }

    /**
     * A fingerprint of -1 marks an unnamed node and gives the empty string. A NullPointerException
     * from the lookup is printed and then rethrown unchanged.
     */
    public String getLocalPart() {
        try {
            int f = getFingerprint();
            return f == -1 ? "" : tree.getNamePool().getLocalName(f);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public int getNodeKind() {
        return tree.getNodeKind(nodeNr);
    }

    /**
     * When no parent is cached, the tree supplies the parent's number, which getNode wraps; -1
     * means the node has no parent and gives null.
     */
    public DominoNode getParent() {
        if (parent != null) {
            return parent;
        }
        int p = tree.getParentNodeNr(nodeNr);
        if (p == -1) {
            parent = null;
        } else {
            parent = tree.getNode(p);
        }
        return parent;
    }

    /**
     * Only elements report a prefix: the text before the first colon of the DOM qualified name, so
     * "xsl:template" gives "xsl".
     */
    public String getPrefix() {
        if (getNodeKind() == Type.ELEMENT) {
            String name = getDomNode().getNodeName();
            int colon = name.indexOf(':');
            if (colon < 0) {
                return "";
            } else {
                return name.substring(0, colon);
            }
        } else {
            return "";
        }
    }

    public DominoNode getRoot() {
        return tree.getRootNode();
    }

    public String getSystemId() {
        return tree.getSystemId();
    }

    public TreeInfo getTreeInfo() {
        return tree;
    }

    /**
     * Unnamed nodes (fingerprint -1) get the NULL namespace; all others read their URI from the
     * name pool.
     */
    public NamespaceUri getNamespaceUri() {
        int fp = getFingerprint();
        return fp == -1 ? NamespaceUri.NULL : tree.getNamePool().getURI(fp);
    }

    /**
     * Only elements and documents can have children, and the node numbered next has to be deeper
     * to be a child. Example: depth[5] = 2 and depth[6] = 3 give true.
     */
    public boolean hasChildNodes() {
        int kind = getNodeKind();
        return (kind == Type.ELEMENT || kind == Type.DOCUMENT) && (tree.depth[nodeNr + 1] > tree.depth[nodeNr]);
    }

    public boolean hasAttributes() {
        // A flag bit in nameCode is set for elements that carry attributes; hasNamespaces reads a
        // separate bit the same way.
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & 0x2000000) != 0;
    }

    public boolean hasNamespaces() {
        return getNodeKind() == Type.ELEMENT && (tree.nameCode[nodeNr] & 0x4000000) != 0;
    }

    public boolean hasFingerprint() {
        return true;
    }

    /**
     * Equality is tree identity plus node number, so separately created wrappers of the same node
     * are equal, and hashCode combines the same two parts.
     */
    public boolean equals(Object other) {
        return other instanceof DominoNode && ((DominoNode) other).tree == tree &&
                ((DominoNode) other).nodeNr == nodeNr;
    }

    public int hashCode() {
        return System.identityHashCode(tree) * 31 + nodeNr;
    }

    /**
     * Predicates that are not NodeTests get the whole axis, matched against any node and then
     * filtered by the predicate; the switch below handles only NodeTests.
     */
    @Override
    public AxisIterator iterateAxis(int axisNumber, final NodePredicate predicate) {

        if (predicate instanceof NodeTest) {
            final NodeTest nodeTest = (NodeTest) predicate;
            int type = getNodeKind();

            switch (axisNumber) {


                case AxisInfo.ANCESTOR:
                    return new AncestorIterator(this, nodeTest);

                case AxisInfo.ANCESTOR_OR_SELF:
                    AxisIterator ancestors = new AncestorIterator(this, nodeTest);
                    if (nodeTest.test(this)) {
                        return new PrependAxisIterator(this, ancestors);
                    } else {
                        return ancestors;
                    }

                case AxisInfo.ATTRIBUTE: {
                    if (!hasAttributes()) {
                        return EmptyIterator.ofNodes();
                    }
                    Node element = getDomNode();
                    // For a name test, the single matching attribute is fetched straight from the
                    // DOM map while the element is locked, with no scan of all attributes.
                    if (nodeTest instanceof NameTest) {
                        NamespaceUri uri = ((NameTest) nodeTest).getNamespaceURI();
                        String ns = uri.isEmpty() ? null : uri.toString();
                        String local = ((NameTest) nodeTest).getLocalPart();
                        synchronized (getDomNode()) {
                            org.w3c.dom.Attr attr = (org.w3c.dom.Attr) (element.getAttributes()).getNamedItemNS(ns, local);
                            if (attr == null) {
                                return EmptyIterator.ofNodes();
                            } else {
                                DominoAttr wrappedAttr = new DominoAttr(tree, this, attr);
                                return SingleNodeIterator.makeIterator(wrappedAttr);
                            }
                        }
                    } else {
                        // For any other test, every attribute is wrapped while the element is
                        // locked, and the list is filtered afterward.
                        synchronized (element) {
                            List<NodeInfo> list = new ArrayList<NodeInfo>();
                            NamedNodeMap atts = element.getAttributes();
                            if (atts != null) {
                                int attsLen = atts.getLength();
                                for (int i = 0; i < attsLen; i++) {
                                    String name = atts.item(i).getNodeName();
                                    // namespace declarations are not attributes
                                    if (name.startsWith("xmlns") && (name.length() == 5 || name.charAt(5) == ':')) {
                                        continue;
                                    }
                                    list.add(new DominoAttr(tree, this, (Attr) atts.item(i)));
                                }
                            }
                            return new Navigator.AxisFilter(new NodeListIterator(list), nodeTest);
                        }
                    }
                }

                // Children come from the tree's sibling iterator, which is built only when the
                // next node in number order is deeper.
                case AxisInfo.CHILD:
                    if (hasChildNodes()) {
                        return new SiblingIterator(tree, this, nodeTest, true);
                    } else {
                        return EmptyIterator.ofNodes();
                    }

                case AxisInfo.DESCENDANT:
                    // A descendant element name test from the document node is answered by the
                    // tree's getAllElements lookup for that fingerprint, with no walk over every
                    // node.
                    if (type == Type.DOCUMENT && nodeTest instanceof NameTest && nodeTest.getPrimitiveType() == Type.ELEMENT) {
                        return tree.getAllElements(nodeTest.getFingerprint());
                    }
                    if (hasChildNodes()) {
                        return new DescendantIterator(tree, this, nodeTest);
                    } else {
                        return EmptyIterator.ofNodes();
                    }

                // Without children the axis holds just this node, if it passes the test; otherwise
                // a matching node is put in front of its descendants.
                case AxisInfo.DESCENDANT_OR_SELF:
                    if (hasChildNodes()) {
                        AxisIterator descendants = new DescendantIterator(tree, this, nodeTest);
                        if (nodeTest.test(this)) {
                            return new PrependAxisIterator(this, descendants);
                        } else {
                            return descendants;
                        }
                    } else {
                        return Navigator.filteredSingleton(this, nodeTest);
                    }

                // Attribute and namespace kinds start the walk from their parent. A depth-0 node
                // is the root, which has nothing following it.
                case AxisInfo.FOLLOWING:
                    if (type != Type.ATTRIBUTE && type != Type.NAMESPACE) {
                        if (tree.depth[nodeNr] == 0) {
                            return EmptyIterator.ofNodes();
                        }
                        return new FollowingIterator(tree, this, nodeTest, false);
                    } else {
                        return new FollowingIterator(tree, getParent(), nodeTest, true);
                    }

                case AxisInfo.FOLLOWING_SIBLING:
                    // The root (depth 0) and attribute or namespace kinds have no siblings.
                    if (type != Type.ATTRIBUTE && type != Type.NAMESPACE && tree.depth[nodeNr] != 0) {
                        return new SiblingIterator(tree, this, nodeTest, false);
                    } else {
                        return EmptyIterator.ofNodes();
                    }

                case AxisInfo.NAMESPACE:
                    if (type != Type.ELEMENT) {
                        return EmptyIterator.ofNodes();
                    } else {
                        AxisIterator unfiltered;
                        // An element that declares no namespaces reuses its parent element's
                        // namespace axis; at the top element only the xml binding is produced.
                        if (!hasNamespaces()) {
                            // In the DOM model, the XML namespace does not appear in the list of namespace declarations
                            NodeInfo parent = getParent();
                            if (parent.getNodeKind() == Type.ELEMENT) {
                                unfiltered = parent.iterateAxis(axisNumber, nodeTest);
                            } else {
                                NamespaceBinding xml = NamespaceBinding.XML;
                                unfiltered = SingleNodeIterator.makeIterator(new NamespaceNode(this, xml, 0));
                            }
                        } else {
                            // Otherwise namespace nodes are built from this element's bindings,
                            // and the outer filter applies the node test again.
                            unfiltered = NamespaceNode.makeIterator(this, nodeTest);
                        }
                        return new Navigator.AxisFilter(unfiltered, nodeTest);
                    }

                case AxisInfo.PARENT: {
                    NodeInfo parent = getParent();
                    return Navigator.filteredSingleton(parent, nodeTest);
                }

                // Attribute and namespace kinds start from their parent; the root has no preceding
                // nodes.
                case AxisInfo.PRECEDING:
                    if (type != Type.ATTRIBUTE && type != Type.NAMESPACE) {
                        if (tree.depth[nodeNr] == 0) {
                            return EmptyIterator.ofNodes();
                        }
                        return new PrecedingIterator(tree, this, nodeTest, false);
                    } else {
                        return new PrecedingIterator(tree, getParent(), nodeTest, false);
                    }

                // Only the document node short-cuts to an empty result here.
                case AxisInfo.PRECEDING_OR_ANCESTOR:
                    if (type == Type.DOCUMENT) {
                        return EmptyIterator.ofNodes();
                    } else {
                        return new PrecedingIterator(tree, this, nodeTest, true);
                    }

                case AxisInfo.PRECEDING_SIBLING:
                    if (type != Type.ATTRIBUTE && type != Type.NAMESPACE && tree.depth[nodeNr] != 0) {
                        return new PrecedingSiblingIterator(tree, this, nodeTest);
                    } else {
                        return EmptyIterator.ofNodes();
                    }

                case AxisInfo.SELF:
                    return Navigator.filteredSingleton(this, nodeTest);

                default:
                    throw new IllegalArgumentException("Unknown axis number " + axisNumber);
            }
        } else {
            return new Navigator.AxisFilter(iterateAxis(axisNumber, AnyNodeTest.getInstance()), predicate);
        }
    }

    /**
     * Processing instructions and comments atomize to xs:string, and every other kind to
     * untypedAtomic.
     */
    public AtomicSequence atomize() throws XPathException {
        switch (getNodeKind()) {
            case Type.PROCESSING_INSTRUCTION:
            case Type.COMMENT:
                return new StringValue(getUnicodeStringValue());
            default:
                return StringValue.makeUntypedAtomic(getUnicodeStringValue());
        }
    }

    public UnicodeString getUnicodeStringValue() {
        switch (getNodeKind()) {
            case Type.DOCUMENT:
            case Type.ELEMENT:
                // Elements and documents concatenate the text of their DOM descendants through
                // DOMNodeWrapper, reading the DOM rather than the tree arrays.
                if (hasChildNodes()) {
                    NodeList children = getDomNode().getChildNodes();
                    UnicodeBuilder sb = new UnicodeBuilder();
                    DOMNodeWrapper.expandStringValue(children, sb);
                    return sb.toUnicodeString();
                } else {
                    return EmptyUnicodeString.getInstance();
                }
            case Type.ATTRIBUTE: {
                return emptyIfNull(((Attr) getDomNode()).getValue());
            }
            case Type.TEXT: {
                UnicodeString value = emptyIfNull(getDomNode().getNodeValue());
                // flag set when adjacent DOM text nodes are merged into this one
                if ((tree.nameCode[nodeNr] & 0x8000000) != 0) {
                    // The DOM keeps the merged pieces as separate siblings, so the value of each
                    // following adjacent text or CDATA sibling is appended to this node's value.
                    UnicodeBuilder buffer = new UnicodeBuilder();
                    buffer.accept(value);
                    Node textNode = getDomNode();
                    // The loop stops at the first sibling that is neither text nor CDATA, or at
                    // the end. DOM siblings "a", CDATA "b", a comment, then "c" give "ab".
                    while ((textNode = textNode.getNextSibling()) != null && (textNode.getNodeType() == Node.TEXT_NODE
                            || textNode.getNodeType() == Node.CDATA_SECTION_NODE)) {
                        buffer.accept(emptyIfNull(textNode.getNodeValue()));
                    }
                    return buffer.toUnicodeString();
                } else {
                    return value;
                }
            }
            case Type.PROCESSING_INSTRUCTION:
            case Type.COMMENT:
                return emptyIfNull(getDomNode().getNodeValue());
            default:
                return EmptyUnicodeString.getInstance();
        }
    }

    /**
     * Null DOM values become the empty string, so callers never receive null.
     */
    private static UnicodeString emptyIfNull(String s) {
        return s == null ? EmptyUnicodeString.getInstance() : StringView.of(s).tidy();
    }

    public Location saveLocation() {
        return null;
    }

    /**
     * Both accessors return the wrapped DOM node, found through the tree's number-to-node mapping
     * on each call.
     */
    @Override
    public Node getRealNode() {
        return getDomNode();
    }

    @Override
    public Node getUnderlyingNode() {
        return getDomNode();
    }

}
