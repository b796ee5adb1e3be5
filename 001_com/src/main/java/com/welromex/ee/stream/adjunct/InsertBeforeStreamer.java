/*
 * Streams insert-before when the consuming argument is either the input sequence (argument 0) or
 * the inserted sequence (argument 2). findConsumingArg picks that argument and caches it in
 * consumingArg. makeItemFeed then uses InsertBeforeFeed1 for argument 0, InsertBeforeFeed3 for
 * argument 2, and the default feed maker for any other. Both feeds evaluate the position argument
 * at open and pass streamed items straight through. They differ in which sequence comes from the
 * stream and which is evaluated in full.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.GroundedItemFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;

public class InsertBeforeStreamer extends TransmissionAdjunct implements FeedMaker {

    /**
     * Holds -1 until it is computed, and is passed back to findConsumingArg on every call.
     */
    private int consumingArg = -1;

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The consuming argument is found before the superclass builds its watch.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        switch (consumingArg) {
            case 0:
                return new InsertBeforeFeed1((SystemFunctionCall) getExpression(), out, context);
            case 2:
                return new InsertBeforeFeed3((SystemFunctionCall) getExpression(), out, context);
            default:
                return getDefaultFeedMaker(consumingArg).makeItemFeed(watchManager, out, context);
        }
    }

    /**
     * The streamed input items are counted in position, and the inserted sequence (argument 2) is
     * evaluated and emitted just before the item at insertPosition.
     */
    private static class InsertBeforeFeed1 extends GroundedItemFeed {

        int position;
        int insertPosition;

        public InsertBeforeFeed1(SystemFunctionCall exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            // The position is truncated from long to int.
            insertPosition = (int) ((NumericValue) call.getArg(1).evaluateItem(getContext())).longValue();
            // A position of zero or less inserts before the first item, so the insertion happens
            // at open.
            if (insertPosition <= 0) {
                doInsertion();
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // The pre-increment makes position 1-based. For example, with insertPosition 3, items
            // 1 and 2 pass, then the insertion is emitted, then item 3.
            if (++position == insertPosition) {
                doInsertion();
            }
            getNextOutputter().append(item);
        }

        private void doInsertion() throws XPathException {
            SystemFunctionCall function = (SystemFunctionCall) getExpression();
            SequenceIterator iter = function.getArg(2).iterate(getContext());
            processItems(iter, getNextOutputter());
        }

        @Override
        public void close() throws XPathException {
            // If the stream ends before reaching insertPosition, the insertion goes at the end.
            // With 2 items and insertPosition 5, position becomes 3, which is at most 5, so it
            // inserts. When the insertion has already happened, position is now past
            // insertPosition, so it is not repeated.
            if (++position <= insertPosition) {
                doInsertion();
            }
            getNextOutputter().close();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Selected parent nodes count as items for the position, the same as appended items.
            if (++position == insertPosition) {
                doInsertion();
            }
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }

    /**
     * Here argument 0 is evaluated without streaming and the streamed items are the inserted ones.
     * The first insertPosition-1 items of argument 0 are emitted at open, streamed items then pass
     * through, and the rest of argument 0 is emitted at close.
     */
    private static class InsertBeforeFeed3 extends GroundedItemFeed {

        private SequenceIterator arg0iter;

        public InsertBeforeFeed3(SystemFunctionCall exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            int insertPosition = (int) ((NumericValue) call.getArg(1).evaluateItem(getContext())).longValue();
            arg0iter = call.getArg(0).iterate(getContext());
            Outputter out = getNextOutputter();
            // For example, insertPosition 3 emits two items and a value of 1 or less emits none.
            // If argument 0 runs out first, arg0iter is set to null.
            for (int i = 1; i < insertPosition; i++) {
                Item it = arg0iter.next();
                if (it == null) {
                    arg0iter = null;
                    break;
                } else {
                    out.append(it);
                }
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            getNextOutputter().append(item);
        }

        @Override
        public void close() throws XPathException {
            // Emits the remaining items of argument 0 after everything that was streamed.
            processItems(arg0iter, getNextOutputter());
            super.close();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }

}
