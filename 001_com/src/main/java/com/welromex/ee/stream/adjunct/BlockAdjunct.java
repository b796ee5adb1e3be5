package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A Block adjunct. For the streamed evaluation of the Block expression, we evaluate all the non-consuming
 * operands as usual, and evaluate the consuming operand on the fly.
 */

public class BlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * -1 means the consuming operand has not yet been located.
     */
    private int consumingArg = -1;

    /**
     * Create a tree of WatchMaker objects corresponding to the expression tree rooted at this expression.
     * This tree identifies those actions of the expression that can be performed as the document is
     * streamed on the fly. The method may return null if there are no such actions
     *
     * @param forGrouping true if the watch is to be used for constructing grouping instructions; in that
     *                    case only the first expression is watched (as it used to construct the grouping key)
     * @throws XPathException when failing with an error code
     * @return a WatchMaker that can create a tree of Watch objects
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The consuming operand is found before the superclass builds the watch, so the streamed
        // operand can be routed.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    /**
     * An ItemFeed designed to act on a block
     */

    private static class BlockFeed extends ItemFeed {

        int consumingArg;

        public BlockFeed(Block exp, int arg, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Block block = (Block)getExpression();
            Outputter result = getNextOutputter();
            // Operands before the consuming one are written at open so that output keeps the
            // block's order.
            for (int i=0; i<consumingArg; i++) {
                Expression child = block.getOperanda()[i].getChildExpression();
                SequenceIterator iter = child.iterate(getContext());
                processItems(iter, result);
            }
        }

        @Override
        public void close() throws XPathException {
            Block block = (Block)getExpression();
            Outputter result = getNextOutputter();
            // Operands after the consuming one are written only once streaming has finished, and
            // the output is closed last.
            for (int i=consumingArg+1; i<block.getOperanda().length; i++) {
                Expression child = block.getOperanda()[i].getChildExpression();
                SequenceIterator iter = child.iterate(getContext());
                processItems(iter, result);
            }
            result.close();
        }

        /**
         * Process an item on the input
         *
         * @param item the item to be processed
         */
        @Override
        public void append(Item item) throws XPathException {
            // this is the consuming one
            getNextOutputter().append(item);
        }

        /**
         * Notify the start of a parent node (ie document or element) that has been selected;
         * the notification is passed on to the result feed.
         *
         * @param node the parent node in the original tree
         * @param locationId the location

         * @return a new Receiver to which the node should be sent
         * @throws XPathException if something goes wrong
         */
        @Override
        /*@Nullable*/
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Parent-node events are passed straight through, so streamed nodes reach the result
            // without being built as trees.
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        /**
         * Notify the close of a selected node whose start has been previously notified
         *
         * @param locationId the location
         * @throws XPathException if something goes wrong
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }

    /**
     * Make an ItemFeed that is capable of streaming the supplied expression. The ItemFeed is responsible for
     * the evaluation of this expression, with the context as supplied.
     *
     * @param watchManager the WatchManager
     * @param out     the place to send the results of the evaluation
     * @param context the dynamic evaluation context
     * @throws XPathException in the event of dynamic errors
     * @return the new ItemFeed
     */

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, /*@NotNull*/ ItemFeed out, XPathContext context) throws XPathException {
        // The consuming index is found again here, since the feed may be made without
        // getWatchMaker having run.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new BlockFeed((Block)getExpression(), consumingArg, out, context);
    }

}
