/*
 * Streams xsl:on-empty. The feed decides once, when it opens, whether the enclosing
 * ConditionalBlockFeed is still empty. It then either forwards every item and node event to that
 * block or drops all of them. The output feed passed to makeItemFeed must be a
 * ConditionalBlockFeed, or the cast fails. Because the check is made only at open, content that
 * reaches the block after this feed opens does not change the decision.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * The OnEmptyAdjunct is used for xsl:on-empty.
 */
public class OnEmptyAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Make a feed that passes on its output to the enclosing ConditionalBlockFeed, which must
     * be supplied as the output feed.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // The cast fixes the precondition: this feed can only sit directly inside a conditional
        // block.
        return new OnEmptyFeed(getExpression(), (ConditionalBlockAdjunct.ConditionalBlockFeed)out, context);
    }

    /**
     * A feed for the {@code xsl:on-empty} instruction. Items and events are passed on to the
     * {@link ConditionalBlockAdjunct.ConditionalBlockFeed} only if that feed was empty when this feed was opened;
     * otherwise they are discarded.
     */

    private static class OnEmptyFeed extends ItemFeed {

        /**
         * Fixed when the feed opens and unchanged until it opens again.
         */
        boolean isEmpty;

        OnEmptyFeed(Expression expr, ConditionalBlockAdjunct.ConditionalBlockFeed next, XPathContext context) {
            super(expr, next, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // If earlier content of the block has already produced output, isEmpty is false, and
            // everything this feed receives is discarded.
            isEmpty = ((ConditionalBlockAdjunct.ConditionalBlockFeed) getNextOutputter()).isEmpty();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (isEmpty) {
                return super.startSelectedParentNode(node, locationId);
            } else {
                // Returning null supplies no receiver for the node, so its content is not passed
                // on.
                return null;
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            if (isEmpty) {
                getNextOutputter().append(item);
            }
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            if (isEmpty) {
                super.endSelectedParentNode(locationId);
            }
        }

        @Override
        public void close() throws XPathException{
            // close is always passed on, even when all content was discarded, so the block still
            // sees this feed finish.
            super.close();
        }

        /**
         * This and every node event below use the same gate, so the block gets either this feed's
         * whole event stream or none of it.
         */
        @Override
        public void startDocument(int properties) throws XPathException {
            if (isEmpty) {
                super.startDocument(properties);
            }
        }

        @Override
        public void endDocument() throws XPathException {
            if (isEmpty) {
                super.endDocument();
            }
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.startElement(elemName, typeCode, location, properties);
            }
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                                 NamespaceMap namespaces, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.startElement(elemName, type, attributes, namespaces, location, properties);
            }
        }

        @Override
        public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
            if (isEmpty) {
                super.namespace(prefix, namespaceUri, properties);
            }
        }

        @Override
        public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.attribute(attName, typeCode, value, location, properties);
            }
        }

        @Override
        public void startContent() throws XPathException {
            if (isEmpty) {
                super.startContent();
            }
        }

        @Override
        public void endElement() throws XPathException {
            if (isEmpty) {
                super.endElement();
            }
        }

        @Override
        public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.characters(chars, location, properties);
            }
        }

        @Override
        public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.processingInstruction(name, data, location, properties);
            }
        }

        @Override
        public void comment(UnicodeString content, Location location, int properties) throws XPathException {
            if (isEmpty) {
                super.comment(content, location, properties);
            }
        }
    }


}
