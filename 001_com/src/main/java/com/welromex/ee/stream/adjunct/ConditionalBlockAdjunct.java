/*
 * Streams a conditional block, a list of child instructions where one child reads the streamed
 * input and others may be on-empty or on-non-empty instructions. The feed runs the children before
 * the consuming child in open. It then passes the consuming child's events through as they stream,
 * and runs the children after it in close. One `empty` flag tracks whether content has been
 * written yet. On-non-empty output produced while the block is still empty is buffered in
 * tentativeContent and replayed as soon as real content appears. On-empty children after the
 * consuming child run only if the flag is still set at that point.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.OutputterEvent;
import net.sf.saxon.event.OutputterEventBuffer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.SignificantItemDetector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ConditionalBlock;
import net.sf.saxon.expr.instruct.OnEmptyExpr;
import net.sf.saxon.expr.instruct.OnNonEmptyExpr;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringConstants;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.StringValue;

public class ConditionalBlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Index of the child that consumes the stream; -1 until findConsumingArg is asked for it, with
     * the current value passed in.
     */
    private int consumingArg = -1;

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Sets the index before the watch is built, so this path has it as well as makeItemFeed.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    /**
     * The calls must come in this order: open, then the streamed events, then close, because open
     * and close evaluate the children on either side of the consuming child.
     */
    public static class ConditionalBlockFeed extends ItemFeed {

        private final int consumingArg;
        /**
         * Starts true and becomes false at the first significant item, the first top-level event,
         * or the first selected parent node; close may set it back to true.
         */
        private boolean empty = true;
        /**
         * Depth of open document and element events, so that only top-level events count as
         * content; events nested inside an element never change the flag.
         */
        private int level = 0;
        private boolean watchForDocumentChildren;
        /**
         * When the consuming child is itself an on-empty instruction, close treats its streamed
         * output as not making the block non-empty.
         */
        private final boolean consumingArgIsOnEmpty;
        private final List<OnNonEmptyExpr> nonEmptyPendingList = new ArrayList<OnNonEmptyExpr>();
        /**
         * Events deferred while the block is empty, kept in arrival order; they are replayed at
         * most once and are dropped if the block stays empty.
         */
        private final List<OutputterEvent> tentativeContent = new ArrayList<OutputterEvent>();

        ConditionalBlockFeed(ConditionalBlock exp, int arg, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
            consumingArgIsOnEmpty = exp.getChildExpression(arg) instanceof OnEmptyExpr;
        }

        public List<OutputterEvent> getTentativeContent() {
            return tentativeContent;
        }

        public void flushIfNonEmpty() throws XPathException {
            // Does nothing while the block is still empty, so buffered events are kept; clearing
            // after replay stops them being written twice.
            if (!empty && !tentativeContent.isEmpty()) {
                Outputter out = getNextOutputter();
                for (OutputterEvent event : tentativeContent) {
                    event.replay(out);
                }
                tentativeContent.clear();
            }
        }

        private void action() throws XPathException {
            // Example: startDocument at level 0 sets watchForDocumentChildren and raises level to
            // 1, so a child element arriving at level 1 still counts as content; without a
            // document, only level-0 events count.
            if (level == 0 || (level == 1 && watchForDocumentChildren)) {
                empty = false;
            }
            // Called on every content event; this is cheap when the buffer is empty and keeps
            // deferred content ahead of the event that triggered the flush.
            flushIfNonEmpty();
        }

        public boolean isEmpty() {
            return empty;
        }

        private boolean isSignificant(Item item) {
            return SignificantItemDetector.isSignificant(item);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            ConditionalBlock block = (ConditionalBlock) getExpression();
            Outputter result = getNextOutputter();
            // Only the children before the consuming one are evaluated here, in document order.
            for (int i=0; i<consumingArg; i++) {
                Expression child = block.getChildExpression(i);
                if (child instanceof OnEmptyExpr) {
                    // no action yet
                } else if (child instanceof OnNonEmptyExpr) {
                    if (empty) {
                        // buffer the events so they can be replayed if the block turns out to be non-empty
                        OutputterEventBuffer temp = new OutputterEventBuffer();
                        temp.setBuffer(tentativeContent);
                        SequenceIterator iter = child.iterate(getContext());
                        processItems(iter, temp);
                    } else {
                        SequenceIterator iter = child.iterate(getContext());
                        processItems(iter, result);
                    }
                } else {
                    // An ordinary child writes its items directly, and its first significant item
                    // flips the flag. Example: children [on-non-empty "H", sequence "x",
                    // consuming]: "H" is buffered, then "x" clears the flag, "H" is replayed, and
                    // then "x" is appended, so the output order matches the child order.
                    SequenceIterator iter = child.iterate(getContext());
                    SequenceTool.supply(iter, item -> {
                        if (empty && isSignificant(item)) {
                            empty = false;
                            flushIfNonEmpty();
                        }
                        result.append(item);
                    });
                }
            }
        }

        @Override
        public void close() throws XPathException {
            // Ignores any content the on-empty consuming child produced, so the on-empty children
            // that follow decide on the same basis as if it had written nothing.
            if (consumingArgIsOnEmpty) {
                empty = true;
            }
            ConditionalBlock block = (ConditionalBlock) getExpression();
            Outputter result = getNextOutputter();
            // Runs the children after the consuming one, in order, so an on-empty child only sees
            // content that was written before it.
            for (int i=consumingArg + 1; i<block.size(); i++) {
                Expression child = block.getChildExpression(i);
                if (child instanceof OnEmptyExpr) {
                    // Evaluated only if nothing significant has been written by this point.
                    if (empty) {
                        SequenceIterator si = child.iterate(getContext());
                        processItems(si, result);
                    }
                } else if (child instanceof OnNonEmptyExpr) {
                    if (empty) {
                        if (i == block.size()-1) {
                            // this is the last instruction, so its events can be discarded
                        } else {
                            // buffer the events so they can be replayed if the block turns out to be non-empty
                            OutputterEventBuffer temp = new OutputterEventBuffer();
                            temp.setBuffer(tentativeContent);
                            SequenceIterator iter = child.iterate(getContext());
                            processItems(iter, temp);
                        }
                    } else {
                        SequenceIterator iter = child.iterate(getContext());
                        processItems(iter, result);
                    }
                } else {
                    // Items are appended whether or not they are significant; only significant
                    // ones clear the flag and release the buffer.
                    SequenceIterator iter = child.iterate(getContext());
                    SequenceTool.supply(iter, item -> {
                            if (isSignificant(item)) {
                                empty = false;
                                flushIfNonEmpty();
                            }
                            result.append(item);
                        });
                }
            }
            // Closes the downstream output after every child has run; anything still in
            // tentativeContent at this point is never written.
            result.close();
        }


        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // A selected parent node always counts as content, whatever the current level.
            if (empty) {
                empty = false;
                flushIfNonEmpty();
                // run any pending on-non-empty instructions
                for (OnNonEmptyExpr e : nonEmptyPendingList) {
                    SequenceIterator si = e.iterate(getContext());
                    processItems(si, getNextOutputter());
                }
            }
            // Forwards to the result feed and returns its receiver for the node's content.
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResultFeed().endSelectedParentNode(locationId);
        }

        @Override
        public void startDocument(int properties) throws XPathException {
            // Only a document started at the top level lets its direct children count as content.
            if (level == 0) {
                watchForDocumentChildren = true;
            }
            level++;
            getNextOutputter().startDocument(properties);
        }

        /**
         * Notify the end of a document node
         *
         */
        @Override
        public void endDocument() throws XPathException {
            // Clears watchForDocumentChildren at every level, not only the top level.
            level--;
            watchForDocumentChildren = false;
            getNextOutputter().endDocument();
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            // action runs before level is raised, so the element is judged at the depth where it
            // appears rather than inside itself.
            action();
            level++;
            getNextOutputter().startElement(elemName, typeCode, location, properties);
        }

        /**
         * Notify the start of every element node
         *  @param elemName identifies the element node to be notified
         * @param type     identifies the element node's type
         * @param attributes the attributes of the element
         * @param namespaces the in-scope namespaces of the element
         * @param location provides information such as line number and system ID.
         * @param properties bit-significant properties of the element node
         */
        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
            action();
            level++;
            getNextOutputter().startElement(elemName, type, attributes, namespaces, location, properties);
        }

        @Override
        public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
            action();
            getNextOutputter().namespace(prefix, namespaceUri, properties);
        }

        @Override
        public void endElement() throws XPathException {
            // End events never call action, so a closing tag alone cannot make the block
            // non-empty.
            level--;
            getNextOutputter().endElement();
        }

        /**
         * Handle a text node.
         *
         * @param chars      The characters
         * @param location   provides information such as line number and system ID.
         * @param properties The properties
         * @throws XPathException for example if the output is not well-formed
         */
        @Override
        public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
            // Only a text event that is exactly one space, carries property bit 1048576, and
            // arrives while the block is empty is deferred; any other text goes straight through.
            if (ReceiverOption.contains(properties, 1048576) &&
                    isEmpty() && chars.toString().equals(" ")) {
                // hold back a single separator space until the block is known to be non-empty
                tentativeContent.add(new OutputterEvent.Text(StringConstants.SINGLE_SPACE, location, properties));
            } else {
                // Any other text, including whitespace of another length, counts as content at the
                // top level.
                action();
                getNextOutputter().characters(chars, location, properties);
            }
        }

        /**
         * Output a comment.
         * @param content    The content of the comment.
         * @param location   provides information such as line number and system ID.
         * @param properties Additional information about the comment.
         */
        @Override
        public void comment(UnicodeString content, Location location, int properties) throws XPathException {
            action();
            getNextOutputter().comment(content, location, properties);
        }

        @Override
        public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
            action();
            getNextOutputter().attribute(attName, typeCode, value, location, properties);
        }

        @Override
        public void append(Item item) throws XPathException {
            // A zero-length string is held back while the block is still empty
            if (item instanceof StringValue && ((StringValue)item).isEmpty()) {
                if (this.isEmpty()) {
                    // Stored with Loc.NONE and properties 0 and replayed only if later content
                    // makes the block non-empty.
                    tentativeContent.add(new OutputterEvent.Append(item, Loc.NONE, 0));
                } else {
                    getNextOutputter().append(item);
                }
            } else {
                // Any other item counts through action, without the significance test that open
                // and close apply.
                action();
                getNextOutputter().append(item);
            }
        }
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Recomputes the index in case getWatchMaker has not run, then hands it to a new feed for
        // each call.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new ConditionalBlockFeed((ConditionalBlock) getExpression(), consumingArg, out, context);
    }
}
