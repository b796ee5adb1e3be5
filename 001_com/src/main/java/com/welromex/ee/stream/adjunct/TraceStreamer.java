/*
 * Implements fn:trace over a stream by inserting a feed that reports each event and then passes it
 * on unchanged. makeItemFeed wraps the downstream feed in a TraceFeed; open evaluates the label
 * from the call's second argument, and every open, item, close, parent-node start and parent-node
 * end is reported with a message made of a per-feed sequence prefix, the label and a phase name.
 * When the controller is tracing, messages go to the Trace function's listener; otherwise they go
 * to the controller's trace-function destination, if it has one. A stack pairs each end event with
 * the node its start pushed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * An adjunct that implements fn:trace() for streamed template rules.
 */
public class TraceStreamer extends TransmissionAdjunct
        implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Argument 0 is served by this adjunct's own TraceFeed; other arguments fall back to the
        // superclass feed maker.
        return arg == 0 ? this : super.getFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(
            WatchManager watchManager,
            ItemFeed out, XPathContext context) throws XPathException {
        return new TraceFeed((SystemFunctionCall) getExpression(), out, context);
    }

    /**
     * Monotonic sequence number, helpful only in crude debugging tracing
     */

    public static int sequenceNr = 0;

    private static class TraceFeed extends ItemFeed {
        /*@Nullable*/
        String label;
        /**
         * Each TraceFeed takes the next value of the static counter when it is created, so feeds
         * made in turn get prefixes "trace 0: ", "trace 1: " and so on.
         */
        String seq = "trace " + (sequenceNr++) + ": ";

        /**
         * endSelectedParentNode receives no node, so it pops the one pushed by the matching start;
         * starts and ends must nest for the pop to find the right node.
         */
        Stack<FleetingParentNode> stack = new Stack<>();

        /**
         * Create the ItemFeed.
         *
         * @param exp    this expression giving rise to the ItemFeed
         * @param result the ItemFeed to which the results should be written.
         * @param context the dynamic context
         */
        public TraceFeed(SystemFunctionCall exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
            Trace function = (Trace) fnc.getTargetFunction();
            // Argument 1 of the call is the label; it is evaluated once, in open, before the first
            // message is emitted.
            label = fnc.getArg(1).evaluateItem(getContext()).getStringValue();
            emit("open", null);
        }

        @Override
        public void append(Item item) throws XPathException {
            emit("item", item);
            // The item is reported first and then forwarded unchanged, so tracing never alters the
            // result sequence.
            getNextOutputter().append(item);
        }

        @Override
        public void close() throws XPathException {
            emit("close", null);
            getNextOutputter().close();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Document nodes report startDocument; every other parent node kind reports
            // startElement.
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("startDocument", node);
            } else {
                emit("startElement", node);
            }
            stack.push(node);
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            FleetingParentNode node = stack.pop();
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("endDocument", node);
            } else {
                emit("endElement", node);
            }
            getResultFeed().endSelectedParentNode(locationId);
        }

        private void emit(String phase, Item val) {
            // For example, with label "x" on the feed created fourth, an item event yields "trace
            // 3: x: item".
            String message = seq + label + ": " + phase;
            Controller controller = getContext().getController();
            // With tracing on, the message and the item go to the listener through the Trace
            // function; otherwise they are written to the destination logger, and nothing is
            // written when that logger is null.
            if (controller.isTracing()) {
                SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
                Trace function = (Trace) fnc.getTargetFunction();
                function.notifyListener(message, val, getContext());
            } else {
                Logger out = controller.getTraceFunctionDestination();
                if (out != null) {
                    Trace.traceItem(val, message, out);
                }
            }
        }

    }
}
