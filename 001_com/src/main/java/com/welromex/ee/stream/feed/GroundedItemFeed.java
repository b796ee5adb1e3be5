package com.welromex.ee.stream.feed;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * A GroundedItemFeed is used to handle an expression that outputs a sequence of items.
 * Document and element nodes delivered as events are built in a tree, and the finished
 * node is then appended as an item; other node events are appended as orphan nodes.
 */

public abstract class GroundedItemFeed extends ItemFeed {

    /**
     * Depth of document and element starts in the tree being built. When it returns to zero the
     * outermost node is complete and is appended as a single item.
     */
    private int level;
    /**
     * Non-null exactly while a tree is being built. It is set together with buildingOutputter in
     * makeBuilder, and both are cleared together after the finished root is appended.
     */
    private Builder builder;
    /**
     * Null means events are arriving outside any tree, so each one is turned into a parentless
     * node and appended directly.
     */
    private Outputter buildingOutputter;

    public GroundedItemFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    public GroundedItemFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(exp, result, context);
    }

    /**
     * Each top-level document or element gets a fresh TinyBuilder, so every appended node is the
     * root of its own tree. The outputter is opened before any event is sent to it.
     */
    private void makeBuilder() throws XPathException {
        builder = new TinyBuilder(getPipelineConfiguration());
        buildingOutputter = new ComplexContentOutputter(builder);
        buildingOutputter.open();
    }


    /**
     * Notify the start of a document node
     */

    @Override
    public void startDocument(int properties) throws XPathException {
        // A document start outside a tree begins a new tree at depth zero. One inside a tree is
        // added to the current tree.
        if (buildingOutputter == null) {
            level = 0;
            makeBuilder();
        }
        level++;
        // Whatever properties were supplied, the document is started in the tree with none.
        buildingOutputter.startDocument(0);
    }

    /**
     * Notify the end of a document node
     */

    @Override
    public void endDocument() throws XPathException {
        // The level is decremented before the test, so the end of the outermost document brings it
        // to zero.
        level--;
        buildingOutputter.endDocument();
        // The outputter is closed before the root is read so that the tree is complete. Clearing
        // both fields afterwards makes the next top-level event start a new tree instead of adding
        // to this one.
        if (level == 0) {
            buildingOutputter.close();
            NodeInfo node = builder.getCurrentRoot();
            append(node);
            builder = null;
            buildingOutputter = null;
        }
    }

    /**
     * Notify an unparsed entity URI.
     *
     * @param name     The name of the unparsed entity
     * @param systemID The system identifier of the unparsed entity
     * @param publicID The public identifier of the unparsed entity
     */

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        // Outside a tree there is no document to attach the entity to, so the notification is
        // dropped.
        if (buildingOutputter != null) {
            buildingOutputter.setUnparsedEntity(name, systemID, publicID);
        }
    }

    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element.
     * @param type       the type annotation of the element.
     * @param attributes the attributes of this element
     * @param namespaces the in-scope namespaces of this element: generally this is all the in-scope
     *                   namespaces, without relying on inheriting namespaces from parent elements
     * @param location   an object providing information about the module, line, and column where the node originated
     * @param properties bit-significant properties of the element node. If there are no relevant
     *                   properties, zero is supplied. The definitions of the bits are in class {@link ReceiverOption}
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // Same rule as startDocument: an element start outside a tree begins a new tree whose
        // outermost node is this element.
        if (builder == null) {
            level = 0;
            makeBuilder();
        }
        level++;
        buildingOutputter.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    /**
     * Notify the start of an element, whose attributes and namespaces follow as separate events.
     *
     * @param elemName   the name of the element.
     * @param typeCode   the type annotation of the element being constructed
     * @param location   an object providing information about the reportable module, line, and column
     * @param properties bit-significant properties of the element node. If there are no relevant
     *                   properties, zero is supplied. The definitions of the bits are in class {@link ReceiverOption}
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        if (builder == null) {
            level = 0;
            makeBuilder();
        }
        level++;
        buildingOutputter.startElement(elemName, typeCode, location, properties);
    }


    /**
     * Output a namespace declaration. Outside a tree being built, the namespace is appended
     * as a parentless namespace node.
     *
     * @param prefix       the namespace prefix; the zero-length string means the default namespace
     * @param namespaceUri the namespace URI
     * @param properties   a set of properties to be output with the namespace node
     */

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        // A namespace outside a tree becomes a parentless namespace node, named by the prefix and
        // with the URI as its string value. Inside a tree it is passed on to the element being
        // built.
        if (buildingOutputter == null) {
            Orphan orphan = new Orphan(getConfiguration());
            orphan.setNodeKind(Type.NAMESPACE);
            orphan.setNodeName(new NoNamespaceName(prefix));
            orphan.setStringValue(namespaceUri.toUnicodeString());
            append(orphan);
        } else {
            buildingOutputter.namespace(prefix, namespaceUri, properties);
        }

    }

    /**
     * Output an attribute value.
     *
     * @param attName    the name of the attribute.
     * @param typeCode   the type annotation of the attribute.
     * @param value      the string value of the attribute
     * @param location   an object providing information about the location of the attribute in the source form,
     *                   typically for use in diagnostics
     * @param properties bit-significant properties for the attribute node, typically
     *                   but not necessarily generated by OR-ing together the integer constants listed
     *                   in class {@link ReceiverOption}
     */

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        if (buildingOutputter == null) {
            // A top-level attribute becomes a parentless attribute node that keeps its name and
            // type annotation.
            Orphan orphan = new Orphan(getConfiguration());
            orphan.setNodeKind(Type.ATTRIBUTE);
            orphan.setTypeAnnotation(typeCode);
            orphan.setNodeName(attName);
            orphan.setStringValue(StringView.tidy(value));
            append(orphan);
        } else {
            buildingOutputter.attribute(attName, typeCode, value, location, properties);
        }
    }

    /**
     * Notify the start of the content of an element, after its attributes and namespaces.
     */

    @Override
    public void startContent() throws XPathException {
        // startContent has no meaning outside a tree, so it is ignored there.
        if (buildingOutputter != null) {
            buildingOutputter.startContent();
        }
    }

    /**
     * Notify the end of an element. The receiver must maintain a stack if it needs to know which
     * element is ending.
     */

    @Override
    public void endElement() throws XPathException {
        // The level is decremented for every end event, whether or not a tree is being built.
        level--;
        if (buildingOutputter != null) {
            buildingOutputter.endElement();
            // Only the end of the outermost element completes the tree. Ends of nested elements
            // just close them inside it.
            if (level == 0) {
                // Close before reading the root, then clear the fields so the next top-level
                // element starts a separate tree.
                buildingOutputter.close();
                NodeInfo node = builder.getCurrentRoot();
                append(node);
                builder = null;
                buildingOutputter = null;
            }
        }
    }

    /**
     * Character data. Note that a single logical text node in the tree might be
     * delivered in multiple chunks, delimited by calls on other receiver methods.
     *
     * @param chars      The characters
     * @param locationId the location of the characters in the original source, used for error reporting
     * @param properties Bit significant property settings. Valid bits are
     *                   {@link ReceiverOption#USE_NULL},
     *                   {@link ReceiverOption#NO_SPECIAL_CHARS},
     *                   {@link ReceiverOption#CHECKED}.
     */

    @Override
    public void characters(UnicodeString chars, Location locationId,
                           int properties) throws XPathException {
        // Top-level text becomes a standalone text node per call. Two consecutive character events
        // outside a tree give two separate text items, not one merged node.
        if (buildingOutputter == null) {
            Orphan orphan = new Orphan(getConfiguration());
            orphan.setNodeKind(Type.TEXT);
            orphan.setStringValue(chars.tidy());
            append(orphan);
        } else {
            buildingOutputter.characters(chars, locationId, properties);
        }
    }


    /**
     * Output a processing instruction
     *
     * @param name       the PI name. This must be a legal name (it will not be checked).
     * @param data       the data portion of the processing instruction
     * @param locationId An object providing information about the PI in the source document
     */

    @Override
    public void processingInstruction(String name, UnicodeString data, Location locationId, int properties) throws XPathException {
        // A top-level processing instruction becomes a parentless node named by the PI name, with
        // the data as its string value.
        if (buildingOutputter == null) {
            Orphan orphan = new Orphan(getConfiguration());
            orphan.setNodeKind(Type.PROCESSING_INSTRUCTION);
            orphan.setNodeName(new NoNamespaceName(name));
            orphan.setStringValue(data.tidy());
            append(orphan);
        } else {
            buildingOutputter.processingInstruction(name, data, locationId, properties);
        }
    }

    /**
     * Output a comment
     *
     * @param content the content of the comment
     * @param locationId an object providing information about the comment in the source document, if available, or null otherwise
     */

    @Override
    public void comment(UnicodeString content, Location locationId, int properties) throws XPathException {
        // A top-level comment becomes a parentless comment node.
        if (buildingOutputter == null) {
            Orphan orphan = new Orphan(getConfiguration());
            orphan.setNodeKind(Type.COMMENT);
            orphan.setStringValue(content.tidy());
            append(orphan);
        } else {
            buildingOutputter.comment(content, locationId, properties);
        }
    }


}
