/*
 * Builds a node's content as a stream of events. A subclass writes the leading part in processLeft
 * when the feed is opened and the trailing part in processRight when it is closed, and every item
 * appended in between is turned into events on the downstream outputter. Nodes are copied,
 * attributes are sent as attribute events, atomic values are written as text with a single space
 * between adjacent ones, and arrays are flattened member by member. Each receiver event is
 * forwarded to the same outputter, with errors handed to dynamicError rather than thrown, and each
 * event clears the atomic-adjacency flag.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringConstants;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/** Abstract superclass for an itemFeed that constructs a complex node and streams the nodes to its next
 * downstream consumer
 */

public abstract class ComplexNodeEventFeed extends ItemFeed {

    /**
     * Keeps processLeft from running twice, and makes append drop items before open and after
     * close.
     */
    private boolean opened = false;
    /**
     * True only when the last thing written was an atomic value; every other event clears it, so a
     * space goes only between directly adjacent atomics.
     */
    private boolean previousAtomic = false;
    /**
     * All output goes here; it is the parent feed, so events flow straight to the downstream
     * consumer.
     */
    protected Outputter next;

    /**
     * Create a ComplexNodeEventFeed
     * @param exp                 the expression that this itemFeed evaluates
     * @param parentExpressionFeed the downstream consumer of the digested event output
     * @param context             the dynamic context for the evaluation
     */
    public ComplexNodeEventFeed(Expression exp, ItemFeed parentExpressionFeed, XPathContext context) {
        super(exp, parentExpressionFeed, context);
        this.next = parentExpressionFeed;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // Repeat calls do nothing until close resets opened, so the leading content is written
        // once for each open and close pair.
        if (!opened) {
            super.open(terminator);
            try {
                // Errors from processLeft go to dynamicError instead of propagating, and
                // processLeft runs only after super.open.
                processLeft(getContext());
            } catch (XPathException e) {
                dynamicError(e);
            }
            opened = true;
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Streamed parent nodes are not accepted as content, so no receiver is offered for their
        // subtree; append rejects them as well.
        return null;
    }

    /**
     * Notify an item to the consumer.
     * @param item An item. Must not be null.
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void append(Item item) throws XPathException {
        if (item instanceof FleetingParentNode) {
            // This check comes before the opened test, so a streamed node raises SXST0067 even
            // when it would otherwise be ignored; unlike the later errors, it is thrown directly
            // and not handed to dynamicError.
            throw new XPathException("Internal streaming error: streamed node cannot be used directly to construct output node",
                                     "SXST0067", getExpression().getLocation());
        }
        if (opened && !hasFailed()) {
            try {
                Outputter out = next;
                if (item instanceof NodeInfo) {
                    NodeInfo node = (NodeInfo) item;
                    int kind = node.getNodeKind();
                    // Attributes are emitted as one attribute event built from the node's name,
                    // type and string value; every other node kind is copied with all namespaces
                    // and type annotations.
                    if (kind == Type.ATTRIBUTE) {
                        out.attribute(NameOfNode.makeName(node), (SimpleType) node.getSchemaType(), node.getStringValue(), getExpression().getLocation(), 0);
                    } else {
                        ((NodeInfo) item).copy(
                                out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS,
                                getExpression().getLocation());
                    }
                    previousAtomic = false;

                } else if (item instanceof AtomicValue) {
                    // Example: appending 1, then 2, then an element gives the text "1", a space,
                    // the text "2", then the element; an element between the two numbers would
                    // remove the space.
                    if (previousAtomic) {
                        // space separating adjacent atomic values
                        out.characters(StringConstants.SINGLE_SPACE, Loc.NONE, 1048576);
                    }
                    out.characters(item.getUnicodeStringValue(), getExpression().getLocation(), ReceiverOption.NONE);
                    previousAtomic = true;

                } else if (item instanceof ArrayItem) {
                    // Each item of each member is appended recursively, so nested arrays flatten
                    // fully and their atomic items follow the same spacing rule.
                    for (GroundedValue members : ((ArrayItem) item).members()) {
                        for (Item it : members.asIterable()) {
                            append(it);
                        }
                    }

                } else {
                    // Any other item kind is rejected with XTDE0450; the catch below hands this
                    // error to dynamicError like the others.
                    throw new XPathException("Cannot write a function item to the content of an XDM tree", "XTDE0450");
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {

    }

    /**
     * Notification that the end of the sequence has been reached.
     *
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void close() throws XPathException {
        if (opened && !hasFailed()) {
            try {
                // processRight writes the trailing content before the downstream close; if it
                // fails, the return skips super.close() and leaves opened set.
                processRight(getContext());
            } catch (XPathException e) {
                dynamicError(e);
                return;
            }
            super.close();
            // Clearing opened lets a later open run processLeft again.
            opened = false;
        }
    }

    protected void setComplexContentOutputter(ComplexContentOutputter out) {
    }

    protected abstract void processLeft(XPathContext context) throws XPathException;

    protected abstract void processRight(XPathContext context) throws XPathException;


    @Override
    public void startDocument(int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.startDocument(properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        // The flag is cleared even when the event is dropped after failure, so spacing state never
        // carries across a structural event.
        previousAtomic = false;
    }

    @Override
    public void endDocument() throws XPathException {
        if (!hasFailed()) {
            try {
                next.endDocument();
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.startElement(elemName, typeCode, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.startElement(elemName, type, attributes, namespaces, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.namespace(prefix, namespaceUri, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.attribute(attName, typeCode, value, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void startContent() throws XPathException {
        if (!hasFailed()) {
            try {
                next.startContent();
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void endElement() throws XPathException {
        if (!hasFailed()) {
            try {
                next.endElement();
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.characters(chars, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        // Text events clear the flag too, so an atomic value that follows literal text gets no
        // leading space.
        previousAtomic = false;
    }

    @Override
    public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.processingInstruction(name, data, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.comment(content, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }
}
