/*
 * Wraps a DOM Attr as an attribute node of a DominoTree, with the owning DominoNode as its parent
 * and no node number of its own. Name and value queries read the DOM attribute directly, and
 * document order comes from the DOM's compareDocumentPosition. Navigation mostly goes to the
 * parent or to Navigator helpers, and axes an attribute cannot have give empty iterators. Identity
 * is the parent plus the expanded name, so two wrappers of the same attribute are equal.
 */
package com.welromex.ee.domino;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.PrependAxisIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Represents an attribute node when the Domino implementation is used
 */

public class DominoAttr implements NodeInfo {

    private final DominoTree tree;
    private final DominoNode parent;
    private final Attr domAttr;

    public DominoAttr(DominoTree tree, DominoNode parent, Attr domAttr) {
        this.tree = tree;
        this.parent = parent;
        this.domAttr = domAttr;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        return true;
    }

    public TreeInfo getTreeInfo() {
        return tree;
    }

    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    /**
     * The Attr object itself is not compared. Two wrappers are equal when they share a parent,
     * local name and namespace URI, which is enough because an element cannot carry two attributes
     * with the same expanded name.
     */
    public boolean equals(Object other) {
        return other instanceof DominoAttr &&
                parent.equals(((DominoAttr) other).parent) &&
                getLocalPart().equals(((DominoAttr) other).getLocalPart()) &&
                getNamespaceUri().equals(((DominoAttr) other).getNamespaceUri());
    }

    /**
     * Combines the same three parts that equals compares, so equal wrappers always hash alike.
     */
    public int hashCode() {
        return parent.hashCode() ^ getLocalPart().hashCode() ^ getNamespaceUri().hashCode();
    }

    public String getSystemId() {
        return tree.getSystemId();
    }

    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }
    public  void setSystemId(String systemId){}

    /**
     * Nodes of other classes are asked to compare against this one, and the sign is flipped. For
     * Domino nodes the DOM flags decide: CONTAINS or PRECEDING means the other node comes first
     * (+1), and CONTAINED_BY or FOLLOWING means it comes after (-1).
     */
    public int compareOrder(NodeInfo other) {
        Node otherDomNode;
        if (other instanceof DominoAttr) {
            otherDomNode = ((DominoAttr) other).domAttr;
        } else if (other instanceof DominoNode) {
            otherDomNode = ((DominoNode) other).getDomNode();
        } else {
            return -other.compareOrder(this);
        }
        if (equals(other)) {
            return 0;
        } else {
            synchronized (domAttr) {
                short relationship = domAttr.compareDocumentPosition(otherDomNode);
                if ((relationship & (Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_PRECEDING)) != 0) {
                    // this node is after the other
                    return +1;
                } else if ((relationship & (Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING)) != 0) {
                    // this node is before the other
                    return -1;
                } else {
                    throw new AssertionError();
                }
            }

        }
    }

    public boolean hasFingerprint() {
        return false;
    }

    public int getFingerprint() {
        return -1;
    }

    /**
     * When the DOM gives no local name, as for attributes created without namespace awareness, the
     * text after the first colon of the qualified name is used: "xlink:href" gives "href", and
     * "id" gives "id".
     */
    public String getLocalPart() {
        String s = domAttr.getLocalName();
        if (s == null) {
            String n = domAttr.getNodeName();
            int colon = n.indexOf(':');
            if (colon >= 0) {
                return n.substring(colon + 1);
            } else {
                return n;
            }
        } else {
            return s;
        }
    }

    public NamespaceUri getNamespaceUri() {
        return NamespaceUri.of(domAttr.getNamespaceURI());
    }

    public String getDisplayName() {
        return domAttr.getNodeName();
    }

    /**
     * The prefix is the text before the first colon of the qualified name, or empty when there is
     * no colon: "xlink:href" gives "xlink".
     */
    public String getPrefix() {
        String name = domAttr.getNodeName();
        int colon = name.indexOf(':');
        if (colon < 0) {
            return "";
        } else {
            return name.substring(0, colon);
        }
    }

    /**
     * Every wrapper reports untypedAtomic, so attribute values never carry a schema type
     * annotation.
     */
    public SchemaType getSchemaType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    public NodeInfo getParent() {
        return parent;
    }

    /**
     * The ancestor axes reuse the parent's ancestor-or-self iteration, and ancestor-or-self puts
     * this attribute in front when it passes the test. Following and preceding are computed
     * generically by Navigator from this node's position.
     */
    @Override
    public AxisIterator iterateAxis(int axisNumber, final NodePredicate nodeTest) {
        switch (axisNumber) {

            case AxisInfo.ANCESTOR:
                return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);

            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeTest.test(this)) {
                    return new PrependAxisIterator(this, parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest));
                } else {
                    return parent.iterateAxis(AxisInfo.ANCESTOR_OR_SELF, nodeTest);
                }

            // An attribute has no attributes, children, siblings or namespace nodes, so all of
            // these axes are empty.
            case AxisInfo.ATTRIBUTE:
            case AxisInfo.CHILD:
            case AxisInfo.DESCENDANT:
            case AxisInfo.DESCENDANT_OR_SELF:
            case AxisInfo.PRECEDING_SIBLING:
            case AxisInfo.FOLLOWING_SIBLING:
            case AxisInfo.NAMESPACE:
                return EmptyIterator.ofNodes();

            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(parent, nodeTest);

            case AxisInfo.FOLLOWING:
                return new Navigator.AxisFilter(new Navigator.FollowingEnumeration(this), nodeTest);

            case AxisInfo.PRECEDING:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, false), nodeTest);

            case AxisInfo.PRECEDING_OR_ANCESTOR:
                return new Navigator.AxisFilter(new Navigator.PrecedingEnumeration(this, true), nodeTest);


            default:
                throw new IllegalArgumentException("Unknown axis number " + axisNumber);
        }
    }

    public String getAttributeValue(NamespaceUri uri, String local) {
        return null;
    }

    public NodeInfo getRoot() {
        return getParent().getRoot();
    }

    public boolean hasChildNodes() {
        return false;
    }

    /**
     * The id extends the parent's id with "a" and the name-pool fingerprint of this attribute's
     * expanded name, which is unique among the parent's attributes; allocateFingerprint enters the
     * name in the pool if it is missing.
     */
    public void generateId(StringBuilder buffer) {
        getParent().generateId(buffer);
        buffer.append("a");
        buffer.append(Integer.toString(tree.getNamePool().allocateFingerprint(getNamespaceUri(), getLocalPart())));
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return null;
    }

    public NamespaceMap getAllNamespaces() {
        return null;
    }

    public UnicodeString getUnicodeStringValue() {
        return StringView.of(domAttr.getValue()).tidy();
    }
    /**
     * Atomizing gives an untypedAtomic holding the DOM attribute value, which matches the untyped
     * schema type reported above.
     */
    public AtomicSequence atomize() throws XPathException {
        return StringValue.makeUntypedAtomic(getUnicodeStringValue());
    }

    public Location saveLocation() {
        return null;
    }
}
