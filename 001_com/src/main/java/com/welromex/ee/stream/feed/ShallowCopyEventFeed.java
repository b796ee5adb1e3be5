package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

/**
 * Streams a shallow copy of the context node. open() writes the start, close() writes the matching
 * end, and items appended in between pass straight through as its content.
 */
public class ShallowCopyEventFeed extends ItemFeed {

    private final Mode mode;

    public ShallowCopyEventFeed(Mode mode, ItemFeed parentExpressionFeed, XPathContext context) {
        super(null, parentExpressionFeed, context);
        this.mode = mode;
    }

    /**
     * Start the shallow copy of the context node: a document node is opened, or an element start tag
     * is written together with its namespaces, and its attributes are processed using the mode.
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs opening the
     *          ItemFeed
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        XPathContext context = getContext();
        Outputter receiver = getNextOutputter();
        // The context item is cast to a node without a check. close() reads it again to choose the
        // end event, so it must be the same node at both calls.
        NodeInfo node = (NodeInfo) context.getContextItem();
        if (node.getNodeKind() == Type.DOCUMENT) {
            receiver.startDocument(ReceiverOption.NONE);
        } else {
            XPathContextMajor childContext = context.newContext();
            boolean schemaAware = context.getController().getExecutable().isSchemaAware();
            // The copied element is annotated xs:anyType in a schema-aware executable and
            // xs:untyped otherwise.
            SchemaType schemaType = schemaAware ? AnyType.getInstance() : Untyped.getInstance();
            receiver.startElement(NameOfNode.makeName(node), schemaType, Loc.NONE, ReceiverOption.NONE);
            for (NamespaceBinding ns : node.getAllNamespaces()) {
                receiver.namespace(ns.getPrefix(), ns.getNamespaceUri(), ReceiverOption.NONE);
            }
            AxisIterator attributes = node.iterateAxis(AxisInfo.ATTRIBUTE);
            // This identity test only short-cuts the shared empty iterator. Any other iterator,
            // even an empty one, still goes to applyTemplates.
            if (attributes != EmptyIterator.ofNodes()) {
                // The attributes become the focus of a new context. The mode then processes each
                // one, with the current local and tunnel parameters passed on.
                childContext.trackFocus(attributes);
                mode.applyTemplates(
                        context.getLocalParameters(),
                        context.getTunnelParameters(),
                        null,
                        receiver,
                        childContext,
                        Loc.NONE
                );
            }
        }
    }

    /**
     * Process a new item by passing it to the next outputter.
     *
     * @param item the item to be appended
     */
    @Override
    public void append(Item item) throws XPathException {
        getNextOutputter().append(item);
    }

    /**
     * Method called at the end of an expressionFeed: ends the document or element started by open().
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if a downstream error occurs
     */
    @Override
    public void close() throws XPathException {
        XPathContext context = getContext();
        NodeInfo node = (NodeInfo) context.getContextItem();
        // This makes the same document-or-element decision as open(), so each start event gets its
        // matching end.
        if (node.getNodeKind() == Type.DOCUMENT) {
            getNextOutputter().endDocument();
        } else {
            getNextOutputter().endElement();
        }
        super.close();
    }

}
