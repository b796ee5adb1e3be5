package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

/**
 * This feed atomizes the items it receives. For an element or document node, the string value
 * of its content is gathered and the node is then atomized; zero-length text nodes yield an
 * empty sequence.
 */

public class SimpleContentFeed extends AbsorptionFeed {

    public SimpleContentFeed(ItemFeed result) {
        super(result, null);
    }

    /**
     * Each streamed element or document node gets its own buffer. sequenceNr keeps the node's
     * place in the output order.
     */
    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        return new PendingContent(sequenceNr, node);
    }

    /**
     * Process a grounded item to produce the resulting item
     * for the simple-content expression.
     *
     * @param item A grounded item produced as the result of the input expression,
     *             that is, the input to the atomize operation
     * @return the result of the atomize operation
     */
    @Override
    protected Sequence processGroundedItem(Item item) throws XPathException {
        // Text nodes are checked first so that a zero-length one yields an empty sequence rather
        // than a zero-length atomic value.
        if (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.TEXT) {
            UnicodeString cs = item.getUnicodeStringValue();
            if (cs.isEmpty()) {
                // we don't represent zero-length text nodes
                return EmptySequence.getInstance();
            } else {
                return item.atomize();
            }
        } else if (item instanceof AtomicValue) {
            // An atomic value is its own atomization.
            return item;
        } else if (item instanceof NodeInfo) {
            return item.atomize();
        } else {
            // Any item that is neither a node nor an atomic value raises FOTY0013, flagged as a
            // type error.
            XPathException xe = new XPathException(
                "Cannot atomize item of type " + Type.displayTypeName(item), "FOTY0013", getExpression().getLocation());
            xe.setIsTypeError(true);
            throw xe;
        }
    }



    private static class PendingContent extends PendingItem {

        public UnicodeBuilder buffer = new UnicodeBuilder();
        public FleetingParentNode node;

        public PendingContent(int sequence, FleetingParentNode node) {
            super(sequence);
            this.node = node;
        }

        @Override
        public Receiver getGatherer() {
            return new StringValueGatherer(buffer);
        }

        @Override
        public Sequence deliver() throws XPathException {
            // The node must be an element or a document; any other kind fails the cast. The
            // gathered text is set before atomize() because the content has already streamed past.
            if (node instanceof FleetingElementNode) {
                FleetingElementNode element = (FleetingElementNode) node;
                element.setStringValue(buffer.toUnicodeString());
                return element.atomize();
            } else {
                FleetingDocumentNode document = (FleetingDocumentNode) node;
                document.setStringValue(buffer.toUnicodeString());
                return document.atomize();
            }
        }

        @Override
        public void rollback() {
            // Clearing the buffer means a repeated gather does not keep text from the abandoned
            // attempt.
            buffer.clear();
        }
    }

}
