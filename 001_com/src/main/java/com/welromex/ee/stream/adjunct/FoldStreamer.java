package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Fold;
import net.sf.saxon.functions.FoldingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * This is a streamer for functions implemented as a fold over their first argument.
 */


public class FoldStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Get a feed that accepts input sent to a given argument of the expression
     *
     * @param arg identifies one of the arguments of the expression
     * @return the push-mode input into which values for that argument should be inserted,
     * or null if the "dominant" input into which the instructions values should be written
     * @throws XPathException if a dynamic failure occurs (typically, at the time of actually evaluating
     *                        or processing a streamed flow)
     */
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only the first argument is streamed into the fold; every other argument gets the default
        // feed maker.
        if (arg == 0) {
            return this;
        } else {
            return getDefaultFeedMaker(arg);
        }
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // The target function of this call must be a FoldingFunction, because FoldFeed casts to
        // it.
        SystemFunctionCall call = (SystemFunctionCall)getExpression();
        return new FoldFeed(watchManager, call, out, context);
    }

    /**
     * Feed that calls a FoldingFunction
     */

    private static class FoldFeed extends AtomicItemFeed {

        /**
         * This is created once per feed and holds the running state of the fold across every
         * appended item.
         */
        private final Fold fold;
        private WatchManager watchManager;
        private boolean closed = false;

        /**
         * Constructor:
         *
         * @param expression The folding function call being evaluated
         * @param result     The feed into which the results are pushed
         * @param context    The dynamic evaluation context
         */
        public FoldFeed(WatchManager watchManager, SystemFunctionCall expression, ItemFeed result, XPathContext context) throws XPathException {
            super(expression, result, context);
            this.watchManager = watchManager;
            // Arguments after the first are turned into lazy sequences and passed to getFold. For
            // arity 3 the array has two entries, holding arguments 1 and 2.
            Sequence[] additionalArgs = SequenceTool.makeSequenceArray(expression.getArity() - 1);
            for (int i=1; i<expression.getArity(); i++) {
                additionalArgs[i-1] = SequenceTool.toLazySequence(expression.getArg(i).iterate(context));
            }
            FoldingFunction ff = (FoldingFunction)expression.getTargetFunction();
            fold = ff.getFold(context, additionalArgs);
        }

        /**
         * Process an item
         *
         * @param item the item to be appended
         */

        @Override
        public void append(Item item) throws XPathException {
            // Once a failure has been recorded, later items are ignored and close() delivers no
            // result.
            if (!hasFailed()) {
                try {
                    fold.processItem(item);
                } catch (XPathException err) {
                    // An error raised while processing an item is reported through dynamicError
                    // rather than thrown out of append.
                    dynamicError(err);
                }
                // When the fold needs no more input and the watch manager permits early exit, the
                // result is delivered at once and the stream is terminated.
                if (fold.isFinished() && watchManager.allowsEarlyExit()) {
                    // This must be set before close() so that close() leaves the outputter open.
                    closed = true;
                    close();
                    getTerminator().terminate();
                }
            }
        }

        /**
         * Close the feed: deliver the result of the fold to the next outputter
         */

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                Sequence value = fold.result();
                Outputter out = getNextOutputter();
                // The whole fold result is pushed, item by item, to the next outputter.
                processItems(value.iterate(), out);
                if (!closed) {
                    out.close();
                }
            }
        }
    }


}
