package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A ItemCheckingFeed is used to check that items conform to an item type.
 */

public class ItemCheckingFeed extends ItemFeed {

    /**
     * The type every item, and every outermost constructed node, must match.
     */
    private final ItemType requiredType;
    private final RoleDiagnostic role;
    private final Configuration config;
    /**
     * Nesting depth of document and element events. Only the node started at depth zero is an item
     * of the sequence and gets checked; its descendants are content, not items.
     */
    private int level = 0;
    private final boolean allowAnyElement;

    public ItemCheckingFeed(Expression checker, ItemFeed result, XPathContext context) {
        super(checker, result, context);
        requiredType = ((ItemChecker) checker).getRequiredType();
        role = ((ItemChecker) checker).getRoleLocator();
        config = context.getConfiguration();
        // Example: if the required type is element() or node(), it is the same as or subsumes
        // element(), so any element passes. In that case building an orphan just to test it is
        // skipped.
        Affinity aff = config.getTypeHierarchy().relationship(requiredType, NodeKindTest.ELEMENT);
        allowAnyElement = aff == Affinity.SAME_TYPE || aff == Affinity.SUBSUMES;
    }

    /**
     * Begin the processing of a subtree of this feed's input. This method is called when an item selected
     * by the feed is encountered. This method may itself return a Receiver to be used for receiving the
     * content of the node, in which case events associated with the content of the node will be sent directly
     * to the Receiver provided, rather than going to the ItemFeed.
     *
     * @param node       the node to which the ItemFeed responds.
     * @param locationId A representation of the location of the expression in the Expression Tree
     * @return either null, or a Receiver to be used for receiving the content of the selected node.
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Once failed, the node is neither checked nor passed on, and null is returned.
        if (!hasFailed()) {
            checkItemType(node);
            return getResultFeed().startSelectedParentNode(node, locationId);
        } else {
            return null;
        }
    }

    /**
     * End a subtree of this feed's input. This method is called when the subtree has been processed
     * whether or not a Receiver is provided for the sub-tree.
     *
     * @param locationId the location of the result expression in the Expression Tree.
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (!hasFailed()) {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }


    /**
     * Output an item (atomic value or node) to the sequence, after checking it against the required type.
     *
     * @param item the item to be appended to the sequence
     * @throws XPathException if the item does not match the required type, or another dynamic error occurs
     */

    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            checkItemType(item);
            getNextOutputter().append(item);
        }
    }

    private void checkItemType(Item item) throws XPathException {
        TypeHierarchy th = config.getTypeHierarchy();
        // The hasFailed test keeps a feed from raising more than one error.
        if (!hasFailed() && !requiredType.matches(item, th)) {
            String message = role.composeErrorMessage(requiredType, item, th);
            String errorCode = role.getErrorCode();
            // XPDY0050 is raised as a dynamic error rather than a type error. Every other code is
            // reported through typeError with the type-error flag set.
            if ("XPDY0050".equals(errorCode)) {
                XPathException te = new XPathException(message, errorCode, getExpression().getLocation());
                te.setIsTypeError(false);
                dynamicError(te);
            } else {
                typeError(message, errorCode);
            }
        }
    }

    /**
     * Signal the end of the output. For an event-based implementation, this is an opportunity flush out
     * any pending events.
     *
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            getResultFeed().close();
        }
    }

    private void typeError(String message, String errorCode) throws XPathException {
        XPathException e = new XPathException(message, errorCode, getExpression().getLocation());
        e.setIsTypeError(true);
        dynamicError(e);
    }


    /**
     * Notify the start of a document node
     *
     * @param properties bit-significant properties of the document node
     */

    @Override
    public void startDocument(int properties) throws XPathException {
        // Post-increment: the test sees the depth before this event, so only a top-level document
        // is checked. The check is made at the start event, before the document is forwarded.
        if (level++ == 0) {
            checkItemType(new FleetingDocumentNode(-1L));
        }
        super.startDocument(properties);
    }

    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element.
     * @param type       the type annotation of the element.
     * @param location   the location of the element
     * @param properties bit-significant properties of the element node
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        // Only a top-level element is checked, and only when some elements could fail. The orphan
        // carries just kind, name and type annotation, so the test sees nothing else of the
        // element.
        if (level++ == 0 && !allowAnyElement) {
            Orphan node = new Orphan(config);
            node.setNodeKind(Type.ELEMENT);
            node.setNodeName(elemName);
            node.setTypeAnnotation(type);
            checkItemType(node);
        }
        super.startElement(elemName, type, location, properties);
    }

    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element.
     * @param type       the type annotation of the element.
     * @param attributes the attributes of this element
     * @param namespaces the in-scope namespaces of this element: generally this is all the in-scope
     *                   namespaces, without relying on inheriting namespaces from parent elements
     * @param location   the location of the element
     * @param properties bit-significant properties of the element node
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        // Same rule as the other startElement. Attributes and namespaces are not copied onto the
        // orphan used for the check.
        if (level++ == 0 && !allowAnyElement) {
            Orphan node = new Orphan(config);
            node.setNodeKind(Type.ELEMENT);
            node.setNodeName(elemName);
            node.setTypeAnnotation(type);
            checkItemType(node);
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    /**
     * Notify the end of an element. The receiver must maintain a stack if it needs to know which
     * element is ending.
     */

    @Override
    public void endElement() throws XPathException {
        // Every end event decrements the depth, keeping it in step with the starts counted above.
        level--;
        super.endElement();
    }

    /**
     * Notify the end of a document node
     */
    @Override
    public void endDocument() throws XPathException {
        // Keeps the depth in step with startDocument.
        level--;
        super.endDocument();
    }
}
