/*
 * Passes items and parent-node event groups on to the next feed only when a Filter accepts them,
 * numbering each item or node start it sees from 1 upward as the position argument. A node start
 * the filter marks MATCHES is forwarded, and its end is forwarded later. A stack of booleans pairs
 * each end with its start, so groups that were skipped stay skipped. A DONE result marks the feed
 * terminated when a terminator exists. When the watch manager allows early exit, DONE also closes
 * the next outputter and calls terminate. open must come before any events, because it resets the
 * position and the terminated flag.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Filters input
 * <p/>
 * Nodes are delivered as parent node begin-end events; other items
 * are delivered individually through the Outputter.
 */
public class FilteringFeed extends GroundedItemFeed {

    private final Filter filter;
    /**
     * Counts the items and node starts offered to the filter since open. It is pre-incremented, so
     * the first one gets position 1.
     */
    private int position;

    public enum FilterResult {

        /**
         * Skip (do not pass on this event or event group)
         */
        SKIP,

        /**
         * Match (pass on and do not terminate)
         */
        MATCHES,

        /**
         * Done (stop passing events on, and terminate if not already terminated)
         */
        DONE
    }

    @FunctionalInterface
    public interface FilterDelegate {
        FilterResult matches(
                Item item, int position) throws XPathException;
    }

    public static class FilterLambda implements Filter {
        private final FilterDelegate delegate;

        public FilterLambda(FilterDelegate delegate) {
            this.delegate = delegate;
        }

        public FilterResult matches(Item item, int position) throws XPathException {
            return delegate.matches(item, position);
        }
    }

    /**
     * Accepts every item and node, so all events pass through.
     */
    public static FilterLambda TransparentFilter = new FilterLambda((item, position) -> FilterResult.MATCHES);


    /**
     * Answers DONE for the first item or node it sees, so nothing is ever forwarded.
     */
    public static FilterLambda OpaqueFilter = new FilterLambda((item, position) -> FilterResult.DONE);


    @FunctionalInterface
    public interface Filter {
        FilterResult matches(
                Item item, int position) throws XPathException;
    }

    /**
     * Holds one entry for each node start seen while not terminated. The entry is true when that
     * node's events were forwarded, and the matching end event pops it.
     */
    private final Stack<Boolean> matchStack = new Stack<Boolean>();
    private WatchManager watchManager;
    private boolean terminated;
    private boolean closed;

    public FilteringFeed(WatchManager watchManager, ItemFeed nextFeed, XPathContext context, Filter filter) {
        super(nextFeed, context);
        this.watchManager = watchManager;
        this.filter = filter;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        getResultFeed().open(terminator);
        position = 0;
        terminated = false;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!terminated) {
            FilterResult match = filter.matches(node, ++position);
            // The entry is pushed before branching, so SKIP and DONE also push false and the stack
            // stays in step with end events.
            matchStack.push(match == FilterResult.MATCHES);
            if (match == FilterResult.MATCHES) {
                return getResultFeed().startSelectedParentNode(node, locationId);
            } else if (match == FilterResult.DONE) {
                // Without a terminator, DONE drops only this node, and later events are still
                // offered to the filter.
                if (getTerminator() != null) {
                    terminated = true;
                    if (watchManager.allowsEarlyExit()) {
                        closed = true;
                        getNextOutputter().close();
                        getTerminator().terminate();
                    }
                }
            }
        }
        // Skipped nodes, done nodes and every node after termination get null. Only a matching
        // node returns the next feed's receiver.
        return null;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Once terminated, end events are dropped without touching the stack.
        if (!terminated) {
            boolean matches = matchStack.pop();
            if (matches) {
                getResultFeed().endSelectedParentNode(locationId);
            }
        }
    }


    @Override
    public void append(Item item) throws XPathException {
        // Items are also ignored after a failure. An error from the filter is reported through
        // dynamicError rather than thrown to the caller.
        if (!terminated && !hasFailed()) {
            try {
                FilterResult match = filter.matches(item, ++position);
                if (match == FilterResult.MATCHES) {
                    getNextOutputter().append(item);
                } else if (match == FilterResult.DONE) {
                    if (getTerminator() != null) {
                        terminated = true;
                        if (watchManager.allowsEarlyExit()) {
                            closed = true;
                            getNextOutputter().close();
                            getTerminator().terminate();
                        }
                    }
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
    }

    @Override
    public void close() throws XPathException {
        // closed is only set together with terminated, so this condition reduces to "not closed".
        // The next outputter is closed unless the early-exit path already closed it.
        if ((!terminated && !hasFailed()) || !closed) {
            getNextOutputter().close();
        }
    }
}
