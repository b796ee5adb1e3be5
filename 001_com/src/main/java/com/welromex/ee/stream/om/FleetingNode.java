package com.welromex.ee.stream.om;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodePredicate;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * This class implements a node in a non-reusable tree model. The model
 * is intended for use with document trees that are streamed: they are only available
 * to traverse once.
 */

public class FleetingNode implements NodeInfo {

    private FleetingNode parent;
    /**
     * Shared by every node of the tree. It is copied from the parent in setParent and set to the
     * node itself by the document node.
     */
    protected FleetingDocumentNode root;
    private int nodeKind;
    private NodeName nodeName;
    private SchemaType typeAnnotation;
    private UnicodeString stringValue;
    /**
     * Stays 0 for the document node, which never calls setParent.
     */
    private int nodeNumber;



    @Override
    public NodeInfo head() {
        return this;
    }

    /**
     * Get a Saxon TreeInfo object for this node
     *
     * @return the TreeInfo, encapsulating information about the document node, and the Configuration
     */
    @Override
    public TreeInfo getTreeInfo() {
        return root;
    }

    /**
     * Counts the parent steps up to the document: the document gives 0, and a child of the
     * document element gives 2.
     */
    public int getDepth() {
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    /**
     * The parent must already know its root. Each call draws a new number, so calling it twice
     * moves the node later in number order.
     */
    public void setParent(FleetingNode parent) {
        this.parent = parent;
        this.root = parent.root;
        nodeNumber = root.allocateNodeNumber();
    }


    public void setNodeName(NodeName name) {
        this.nodeName = name;
    }

    public void setNodeKind(int nodeKind) {
        this.nodeKind = nodeKind;
    }

    public void setStringValue(UnicodeString stringValue) {
        this.stringValue = stringValue;
    }

    public void setTypeAnnotation(SchemaType typeAnnotation) {
        this.typeAnnotation = typeAnnotation;
    }

    /**
     * Get the kind of node. This will be a value such as Type.ELEMENT or Type.ATTRIBUTE.
     *
     * @return an integer identifying the kind of node. These integer values are the
     * same as those used in the DOM
     * @see net.sf.saxon.type.Type
     */

    @Override
    public final int getNodeKind() {
        return nodeKind;
    }


    /**
     * Determine whether two NodeInfo objects represent the same node
     *
     * @param other the node to be compared with this node
     * @return true if this NodeInfo object and the supplied NodeInfo object represent
     * the same node in the tree.
     */
    @Override
    public boolean equals(/*@NotNull*/ Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof FleetingNode) {
            FleetingNode fn = (FleetingNode) other;
            switch (getNodeKind()) {
                case Type.DOCUMENT:
                    return this == fn;
                // Elements, text, comments and processing instructions are equal only to
                // themselves, and the identity check above has already failed.
                case Type.ELEMENT:
                    return false;
                case Type.ATTRIBUTE:
                    // Attribute nodes are built afresh on each request, so two objects count as
                    // the same attribute when they share parent and name.
                    return getNodeKind() == fn.getNodeKind()
                            && getParent() == fn.getParent()
                            && getNodeName().equals(fn.getNodeName());
                case Type.TEXT:
                case Type.COMMENT:
                case Type.PROCESSING_INSTRUCTION:
                    return false;
                case Type.NAMESPACE:
                    // Namespace nodes match on parent and prefix, with the prefix held as the
                    // local part.
                    return getNodeKind() == fn.getNodeKind()
                            && getParent() == fn.getParent()
                            && getLocalPart().equals(fn.getLocalPart());
                default:
                    return false;
            }

        } else {
            return false;
        }
    }

    /**
     * The hashCode() method obeys the contract for hashCode(): that is, if two objects are equal
     * (represent the same node) then they must have the same hashCode()
     *
     * @return a hashCode suitable for use when nodes appear as keys in a hash table
     */

    @Override
    public int hashCode() {
        switch (getNodeKind()) {
            case Type.ATTRIBUTE:
            case Type.NAMESPACE:
                // Keeps the contract with equals: equal attribute or namespace nodes share parent
                // and local part, so their hashes agree. Other kinds use identity hashing,
                // matching their identity-based equality.
                return getParent().hashCode() ^ getLocalPart().hashCode();
            default:
                return super.hashCode();
        }
    }

    /**
     * Get the System ID for the node. Note, this is not the same as the base URI.
     * The base URI is the System ID of the containing entity (which might be an
     * external entity reference), whereas the System ID is the URI of the entity
     * in which the node actually occurred.
     */

    @Override
    public /*@Nullable*/ String getSystemId() {
        return root.getSystemId();
    }

    @Override
    /*@Nullable*/
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }


    /**
     * Return a Location object representing the location of this node.
     */

    @Override
    public Location saveLocation() {
        return this;
    }

    /**
     * Compare the position of this node in the document order with that of another node in the same document.
     *
     * @param other The other node, whose position is to be compared with this node
     * @return -1 if this node precedes the other node, +1 if it follows the other node,
     * or 0 if they are the same node.
     */

    @Override
    public final int compareOrder(/*@NotNull*/ NodeInfo other) {
        // Equal nodes give 0, so the branches below deal only with two distinct nodes.
        if (equals(other)) {
            return 0;
        }
        switch (getNodeKind()) {
            case Type.ELEMENT:
                // An element precedes its own attributes and namespace nodes, and is otherwise
                // ordered as their owner is.
                if (other.getNodeKind() == Type.ATTRIBUTE || other.getNodeKind() == Type.NAMESPACE) {
                    if (equals(other.getParent())) {
                        return -1;
                    }
                    return compareOrder(other.getParent());
                }
                // Node numbers rise in the order nodes were attached through setParent. The other
                // node must also be a FleetingNode.
                return Integer.compare(getNodeNumber(), ((FleetingNode)other).getNodeNumber());
            case Type.ATTRIBUTE:
                if (other.getNodeKind() == Type.ATTRIBUTE) {
                    if (getParent().equals(other.getParent())) {
                        // Two attributes of one element are ordered by their position in that
                        // element's attribute map.
                        return ((FleetingElementNode) getParent()).compareAttributeOrder(
                                NameOfNode.makeName(this),
                                NameOfNode.makeName(other));
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else if (other.getNodeKind() == Type.NAMESPACE) {
                    if (getParent().equals(other.getParent())) {
                        // Namespace nodes come before the attributes of the same element.
                        return +1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else {
                    // the parent precedes the child
                    if (other.equals(getParent())) {
                        return +1;
                    }
                    // Other nodes are compared against the owning element, which gives the
                    // attribute its owner's place relative to them.
                    return getParent().compareOrder(other);
                }
            case Type.TEXT:
            case Type.COMMENT:
            case Type.PROCESSING_INSTRUCTION:
                if (other.getNodeKind() == Type.ATTRIBUTE || other.getNodeKind() == Type.NAMESPACE) {
                    // compare against the element that owns the attribute or namespace
                    return compareOrder(other.getParent());
                }
                return Integer.compare(getNodeNumber(), ((FleetingNode)other).getNodeNumber());
            case Type.DOCUMENT:
                // The document node precedes every other node; the equals check above covers
                // comparing it with itself.
                return -1;
            case Type.NAMESPACE:
                if (other.getNodeKind() == Type.NAMESPACE) {
                    if (getParent().equals(other.getParent())) {
                        int i0 = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(getLocalPart());
                        int i1 = ((FleetingElementNode) getParent()).getNamespaceNodeIndex(other.getLocalPart());
                        // Ordered by position among the element's namespace bindings. Equal
                        // prefixes on one element were already handled by the equals check.
                        return i0 < i1 ? -1 : +1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else if (other.getNodeKind() == Type.ATTRIBUTE) {
                    if (getParent().equals(other.getParent())) {
                        return -1;
                    } else {
                        return getParent().compareOrder(other.getParent());
                    }
                } else {
                    // the parent precedes the child
                    if (other.equals(getParent())) {
                        return +1;
                    }
                    return getParent().compareOrder(other);
                }


            default:
                // Reached only for a node kind not listed above.
                throw new IllegalStateException();
        }
    }

    /**
     * Get the string value of the node, if it has been set.
     *
     * @return the string value of the node
     * @throws UnsupportedOperationException if the string value is not available
     */
    @Override
    public final UnicodeString getUnicodeStringValue() {
        // Only nodes given a value through setStringValue have one; for any other node this throws
        // instead of computing a value.
        if (stringValue == null) {
            throw new UnsupportedOperationException("The string value of a streamed node is not available");
        }
        return stringValue;
    }

    /**
     * Determine whether this node has a fingerprint (always true).
     */

    @Override
    public boolean hasFingerprint() {
        return true;
    }

    @Override
    public final int getFingerprint() {
        // Nodes without a name give -1 without consulting the name pool.
        if (nodeName == null) {
            return -1;
        }
        return nodeName.obtainFingerprint(getNamePool());
    }

    public final NodeName getNodeName() {
        return nodeName;
    }

    /*@NotNull*/
    @Override
    public final String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }

    /*@NotNull*/
    @Override
    public final NamespaceUri getNamespaceUri() {
        return nodeName == null ? NamespaceUri.NULL : nodeName.getNamespaceUri();
    }

    /*@NotNull*/
    @Override
    public final String getDisplayName() {
        return nodeName == null ? "" : nodeName.getDisplayName();
    }

    /*@NotNull*/
    @Override
    public final String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    /**
     * Get the configuration of the containing document
     */

    /*@NotNull*/
    @Override
    public Configuration getConfiguration() {
        return root.getConfiguration();
    }

    /**
     * Get the NamePool used for the names in this tree
     *
     * @return the NamePool
     */

    /*@NotNull*/
    public NamePool getNamePool() {
        return root.getNamePool();
    }

    /**
     * Get the type annotation of this node, if any. The type annotation is represented
     * as SchemaType object.
     *
     * @return the type annotation of the node
     */


    @Override
    public final SchemaType getSchemaType() {
        return typeAnnotation;
    }

    /**
     * Get the typed value of this node, obtained by atomizing it according to its type annotation.
     *
     * @return the typed value of the node
     * @throws XPathException where no typed value is available, for example for an
     *                        element with complex content
     */

    @Override
    public AtomicSequence atomize() throws XPathException {
        // Depends on the type annotation having been set.
        return typeAnnotation.atomize(this);
    }

    // methods used for navigation

    /**
     * Get the parent node if any.
     *
     * @return The NodeInfo that is the parent of this node, or null if there is no
     * parent
     */

    /*@Nullable*/
    @Override
    public final NodeInfo getParent() {
        return parent;
    }

    /**
     * Get the value of a given attribute of this node
     *
     * @param uri   The namespace URI of the attribute name. Supply NamespaceUri.NULL if the attribute
     *              is not in a namespace
     * @param local The local part of the attribute name.
     * @return the attribute value if it exists, or null if it does not exist.
     */

    /*@Nullable*/
    @Override
    public String getAttributeValue(NamespaceUri uri, String local) {
        // Required only on element nodes
        return null;
    }

    /**
     * Get the root (document) node
     *
     * @return the NodeInfo representing the containing document.
     */

    @Override
    public /*@NotNull*/ NodeInfo getRoot() {
        return root;
    }


    /**
     * Determine whether the node has any children (always false for this node).
     */

    @Override
    public boolean hasChildNodes() {
        return false;
    }


    /**
     * The generateId() method is stable: that is, if generateId is called twice for the same node,
     * it returns the same result.
     *
     * @param buffer to contain a string that uniquely identifies this node
     */

    @Override
    public void generateId(/*@NotNull*/ StringBuilder buffer) {
        switch (getNodeKind()) {
            case Type.DOCUMENT:
                // Document number 7 gives "s7"; taking the absolute value keeps a minus sign out
                // of the identifier.
                buffer.append("s").append(Math.abs(getTreeInfo().getDocumentNumber()));
                break;
            case Type.ATTRIBUTE:
                getParent().generateId(buffer);
                // Appends the zero-based attribute position: the second attribute of element
                // "s7f3" gives "s7f3a1". The result is stable across calls because it depends on
                // map position, not on the fresh node number.
                buffer.append('a').append(
                        ((FleetingElementNode) getParent()).getAttributeIndex(getNamespaceUri(), getLocalPart()));
                break;
            case Type.NAMESPACE:
                getParent().generateId(buffer);
                FleetingElementNode parent = (FleetingElementNode) getParent();
                int nsindex = parent.getNamespaceNodeIndex(getLocalPart());
                // Appends the one-based namespace position: the first binding of element "s7f3"
                // gives "s7f3n1".
                buffer.append('n').append(nsindex);
                break;
            default:
                // Other nodes combine the document number with the node number: node 3 of document
                // 7 gives "s7f3".
                buffer.append("s").append(Math.abs(getTreeInfo().getDocumentNumber()))
                        .append("f").append(nodeNumber);
                break;
        }
    }

    /*@NotNull*/
    @Override
    public AxisIterator iterateAxis(int axisNumber, /*@NotNull*/ final NodePredicate nodeTest) {
        // Axes that can never yield anything for this kind of node return at once.
        if (AxisInfo.isAlwaysEmpty(axisNumber, nodeKind)) {
            return EmptyIterator.ofNodes();
        }
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                // The document node has no ancestors.
                if (nodeKind == Type.DOCUMENT) {
                    return EmptyIterator.ofNodes();
                }
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, false), nodeTest);

            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeKind == Type.DOCUMENT) {
                    // Ancestor-or-self of the document holds only the document itself, provided
                    // the test accepts it.
                    return Navigator.filteredSingleton(this, nodeTest);
                }
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);

            case AxisInfo.ATTRIBUTE:
                // Plain nodes carry no attributes or namespaces; FleetingElementNode overrides
                // both axes.
                return EmptyIterator.ofNodes();

            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);

            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(getParent(), nodeTest);
            case AxisInfo.NAMESPACE:
                return EmptyIterator.ofNodes();

            default:
                // Every other axis is refused from this class. The XPathException with code
                // SXST0061 travels as the cause of the UnsupportedOperationException.
                XPathException err = new XPathException("Navigation using " + AxisInfo.axisName[axisNumber] +
                                                                " axis is not supported from a streamed input node", "SXST0061");
                throw new UnsupportedOperationException(err);
        }
    }

    public NamespaceMap getInScopeNamespaces() {
        return null;
    }

    @Override
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        // Namespace methods really only make sense for element nodes
        return null;
    }

    @Override
    public boolean isStreamed() {
        return true;
    }

    /**
     * Set the system id of this node. Has no effect for this node.
     *
     * @param systemId the system id of the entity containing the node
     */

    @Override
    public void setSystemId(String systemId) {
    }


}
