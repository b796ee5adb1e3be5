/*
 * Wraps the output of a traced expression in a pass-through feed so that, when the controller is
 * tracing, the trace listener hears about each item and each selected parent node that goes
 * through. getFeedMaker hands out this adjunct for argument 0, and makeItemFeed builds a TraceFeed
 * around the downstream feed. The feed's open call picks the traced construct and the listener
 * before any items arrive. Each append is bracketed by a listener enter and leave pair, and each
 * parent node gets enter at its start and leave at its end; with tracing off the feed only
 * forwards.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Collections;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComponentTracer;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trace.Traceable;
import net.sf.saxon.trans.XPathException;

/**
 * An adjunct that notifies the trace listener of items passing through a traced expression
 * in streamed template rules.
 */
public class TraceExprAdjunct extends TransmissionAdjunct
        implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 0 gets this adjunct's own TraceFeed; any other argument uses whatever feed
        // maker the superclass supplies.
        return arg == 0 ? this : super.getFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(
            WatchManager watchManager,
            ItemFeed out, XPathContext context) throws XPathException {
        return new TraceFeed(getExpression(), out, context);
    }

    private static class TraceFeed extends ItemFeed {


        /**
         * Set in open from the child of the traced expression; it is the object handed to the
         * listener on every enter and leave.
         */
        Traceable info;
        /**
         * Stays null when the controller is not tracing, which turns every callback below into a
         * plain pass-through.
         */
        TraceListener listener;

        /**
         * Create the ItemFeed.
         *
         * @param exp    this expression giving rise to the ItemFeed
         * @param result the ItemFeed to which the results should be written.
         * @param context the dynamic context
         */
        TraceFeed(Expression exp, ItemFeed result,
                         XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Expression expr = getExpression();
            // Only these two expression types yield a traceable child; any other expression makes
            // open fail with IllegalStateException.
            if (expr instanceof TraceExpression) {
                info = ((TraceExpression) expr).getChild();
            } else if (expr instanceof ComponentTracer) {
                info = ((ComponentTracer) expr).getChild();
            } else {
                throw new IllegalStateException();
            }
            // The listener is read once per feed at open time, so tracing state is fixed for the
            // life of this feed.
            if (getContext().getController().isTracing()) {
                listener = getContext().getController().getTraceListener();
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            if (listener != null) {
                // The enter and leave calls wrap exactly one append, so the listener sees one call
                // pair per item.
                listener.enter(info, Collections.emptyMap(), getContext());
            }
            getNextOutputter().append(item);
            if (listener != null) {
                listener.leave(info);
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // This enter is matched by the leave in endSelectedParentNode, so all of the node's
            // streamed content passes between the two calls.
            if (listener != null) {
                listener.enter(info, Collections.emptyMap(), getContext());
            }
            // Note we are assuming here that it's the elements we want to trace, not the content
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            if (listener != null) {
                listener.leave(info);
            }
            getResultFeed().endSelectedParentNode(locationId);
        }

    }


}
