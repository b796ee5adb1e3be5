/*
 * Streams fn:deep-equal by consuming one of its first two arguments as a feed while the other is
 * read through an ordinary iterator. The consumed argument's index is cached in a field. If the
 * consumed argument is index 2 or higher, the default feed maker for that argument is used.
 * Otherwise GroundedDeepEqualFeed compares streamed items in step with the other sequence and
 * emits one boolean. It is wrapped in a CopyOfFeed unless the consumed argument is grounded or
 * climbing.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * Streamability support (and runtime execution) for the deep-equal() function. One of the first two
 * arguments is consumed through an item feed; the other is supplied as a grounded iterator.
 */
public class DeepEqualStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Starts at -1 and is passed into findConsumingArg and replaced by its result on each call.
     */
    private int consumingArg = -1;

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Recomputed before the inherited watch maker is built.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        // Only arguments 0 and 1 are compared; a consumed collation or options argument goes to
        // the default feed maker.
        if (consumingArg >= 2) {
            return getDefaultFeedMaker(consumingArg).makeItemFeed(watchManager, out, context);
        }
        SystemFunctionCall call = (SystemFunctionCall) getExpression();
        Posture posture = Streamability.getPosture(call.getArg(consumingArg));
        // Grounded or climbing items reach the comparison directly; any other posture passes
        // through a CopyOfFeed first.
        if (posture == Posture.GROUNDED || posture == Posture.CLIMBING) {
            return new GroundedDeepEqualFeed(watchManager, call, out, context, consumingArg);
        } else {
            ItemFeed comparisonFeed = new GroundedDeepEqualFeed(watchManager, call, out, context, consumingArg);
            return new CopyOfFeed(watchManager, comparisonFeed, context);
        }
    }

    /**
     * Subclass of ItemFeed that handles deep-equal(), supplying one argument as a grounded iterator,
     * and consuming the other (inserting copy-of in the feed chain if necessary).
     */

    private static class GroundedDeepEqualFeed extends ItemFeed {
        WatchManager watchManager;
        int consumingArg;
        /**
         * Iterator over whichever of the first two arguments is not streamed.
         */
        SequenceIterator other;
        AtomicComparer comparer;
        /**
         * Set once FALSE has been emitted, so later items and close() produce no second result.
         */
        boolean done;
        /**
         * Set when an early exit has already closed the next outputter, so close() does not close
         * it again.
         */
        boolean closed;
        DeepEqual.DeepEqualOptions options;

        public GroundedDeepEqualFeed(WatchManager watchManager, SystemFunctionCall exp,
                                     ItemFeed result, XPathContext context, int consumingArg) throws XPathException {
            super(exp, result, context);
            this.watchManager = watchManager;
            // 1 - consumingArg picks the partner argument: streaming argument 0 reads argument 1,
            // and streaming argument 1 reads argument 0.
            other = exp.getArg(1 - consumingArg).iterate(context);
            this.consumingArg = consumingArg;
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            Expression collationArg = exp.getArg(2);
            Item collationVal = collationArg.evaluateItem(context);
            // An empty collation argument falls back to the static context's default collation
            // name.
            String collationName = collationVal == null ?
                    call.getRetainedStaticContext().getDefaultCollationName() :
                    collationVal.getStringValue();
            Expression optionsArg = exp.getArg(3);
            MapItem suppliedOptions = (MapItem)optionsArg.evaluateItem(context);
            try {
                // A failure while building the options is reported through dynamicError instead of
                // being thrown from the constructor.
                options = new DeepEqual.DeepEqualOptions(suppliedOptions, collationName, context);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }

        @Override
        public void append(Item item) throws XPathException  {
            // Items are paired by position, so the nth streamed item is compared with the nth item
            // of the other sequence.
            if (!done && !hasFailed()) {
                Item otherItem = other.next();
                try {
                    // Example: streamed (a, b) against other (a, c): a matches, then b against c
                    // fails and FALSE is emitted. If the other sequence runs out first, otherItem
                    // is null and the result is also FALSE.
                    if (otherItem == null ||
                            !DeepEqual.deepEqual(SingletonIterator.makeIterator(item), SingletonIterator.makeIterator(otherItem),
                                    getContext(), options)) {
                        getNextOutputter().append(BooleanValue.FALSE);
                        done = true;
                        // With early exit allowed, the output is closed and the stream terminated,
                        // so the rest of the input is not read.
                        if (watchManager.allowsEarlyExit()) {
                            closed = true;
                            getNextOutputter().close();
                            getTerminator().terminate();
                        }
                    }
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }

        @Override
        public void close() throws XPathException {
            // If no mismatch was found, the result is true only when the other sequence is also
            // exhausted; streamed (a) against other (a, b) gives FALSE here.
            if (!done) {
                boolean more = other.next() != null;
                getNextOutputter().append(BooleanValue.get(!more));
            }
            // Skipped only after an early exit, which has already closed the next outputter.
            if (!closed) {
                getNextOutputter().close();
            }
        }


    }

}
