package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * TypedValueFeed is used in streaming execution to compute the typed value (atomization) of the items it receives.
 */

public class TypedValueFeed extends AbsorptionFeed {

    public TypedValueFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        return new PendingTypedValue(sequenceNr, node);
    }

    @Override
    protected Sequence processGroundedItem(Item item) throws XPathException {
        // Unlike SimpleContentFeed, this also atomizes arrays.
        if (item instanceof AtomicValue) {
            return item;
        } else if (item instanceof NodeInfo) {
            return item.atomize();
        } else if (item instanceof ArrayItem) {
            return item.atomize();
        } else {
            // dynamicError records the failure, and null is then returned as no result.
            dynamicError(new XPathException("Cannot atomize item of type " + Type.displayTypeName(item), "FOTY0013"));
            return null;
        }
    }


    /**
     * depth counts open document and element events. At 0 each event is a separate item; above 0
     * text goes into the buffer of the outermost node.
     */
    private int depth = 0;
    private StringBuilder buffer;

    /**
     * Start of a document node.
     *
     * @param properties bit-significant flags for extra information about the document
     */
    @Override
    public void startDocument(int properties) throws XPathException {
        // The buffer is created only for the outermost node. Nested starts reuse it, so their text
        // joins the same value.
        if (depth == 0) {
            buffer = new StringBuilder(256);
        }
        depth++;
    }

    /**
     * Notify the end of a document node
     */
    @Override
    public void endDocument() throws XPathException {
        depth--;
        if (depth == 0) {
            // When the outermost node ends, its text becomes one xs:string. For example,
            // <a>x<b>y</b></a> gives "xy".
            append(new StringValue(buffer.toString()));
        }
    }


    /**
     * Notify the start of an element
     *
     * @param elemName   the element name
     * @param typeCode   the element's type annotation
     * @param location   an object providing information about the module, line, and column where the node originated
     * @param properties bit-significant properties of the element node
     */
    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        if (depth == 0) {
            buffer = new StringBuilder(256);
        }
        depth++;
    }


    /**
     * Notify the start of an element
     *
     * @param elemName   the element name
     * @param type       the element's type annotation
     * @param attributes The attributes of this element
     * @param namespaces The namespace bindings for this element
     * @param location   an object providing information about the module, line, and column where the node originated
     * @param properties bit-significant properties of the element node
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // The attributes and namespaces passed here are discarded; only the depth change matters.
        startElement(elemName, type, location, properties);
    }


    /**
     * Notify a namespace. At the outermost level its URI is delivered as a string value.
     *
     * @param prefix     the namespace prefix
     * @param namespaceUri   the namespace URI
     * @param properties possible properties of the namespace
     */
    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        // A namespace inside a node is not part of its string value, so only a top-level one
        // yields an item.
        if (depth == 0) {
            characters(namespaceUri.toUnicodeString(), Loc.NONE, properties);
        }
    }


    /**
     * Notify an attribute. At the outermost level its value is delivered as a string value.
     *
     * @param attName    the name of the attribute
     * @param typeCode   the type annotation of the attribute
     * @param value      the string value of the attribute
     * @param location   an object providing information about the module, line, and column where the node originated
     * @param properties bit-significant flags indicating any special information
     */
    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws
            XPathException {
        // An attribute inside a node is likewise not part of the string value. At top level it
        // yields its value as an item.
        if (depth == 0) {
            characters(StringView.of(value), location, properties);
        }
    }


    /**
     * Notify the start of the content, that is, the completion of all attributes and namespaces.
     */

    @Override
    public void startContent() {
    }

    /**
     * Notify the end of an element
     */

    @Override
    public void endElement() throws XPathException {
        depth--;
        if (depth == 0) {
            append(new StringValue(buffer.toString()));
        }
    }

    /**
     * Character data
     *
     * @param chars      The characters
     * @param location   provides information such as line number
     * @param properties bit-significant flags for extra information about the text node
     */
    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        if (depth == 0) {
            // Top-level text becomes an item of its own instead of being buffered.
            append(new StringValue(chars.tidy()));
        } else {
            // Inside a node, text from every depth is added to the outermost node's buffer.
            buffer.append(chars);
        }
    }

    /**
     * Processing instruction
     *
     * @param target     The PI target
     * @param data       The PI data
     * @param location   provides information such as line number
     * @param properties bit-significant flags for extra information about the PI
     */
    @Override
    public void processingInstruction(String target, UnicodeString data, Location location, int properties) throws XPathException {
        if (depth == 0) {
            // Processing instructions and comments yield an item only at top level; inside a node
            // they add nothing to its value.
            characters(data, location, properties);
        }
    }

    /**
     * Notify a comment
     *
     * @param content    the content of the comment
     * @param location   provides information such as line number
     * @param properties bit-significant flags for extra information about the comment
     */
    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        if (depth == 0) {
            characters(content, Loc.NONE, properties);
        }
    }


    private static class PendingTypedValue extends PendingItem {

        public UnicodeBuilder buffer = new UnicodeBuilder();
        public FleetingParentNode node;

        public PendingTypedValue(int sequence, FleetingParentNode node) {
            super(sequence);
            this.node = node;
        }

        @Override
        public Receiver getGatherer() {
            return new StringValueGatherer(buffer);
        }

        @Override
        public Sequence deliver() throws XPathException {
            // The gathered text is set on the node before atomizing, because its content has
            // already streamed past.
            node.setStringValue(buffer.toUnicodeString());
            return node.atomize();
        }

        @Override
        public void rollback() {
            buffer.clear();
        }

    }

}
