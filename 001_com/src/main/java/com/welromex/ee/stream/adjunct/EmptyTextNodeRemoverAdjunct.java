package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SimpleContentFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct that removes empty text nodes from a sequence.
 */
public class EmptyTextNodeRemoverAdjunct extends StreamingAdjunct
        implements FeedMaker {

    public EmptyTextNodeRemoverAdjunct() {
    }

    /**
     * Get the WatchMaker, if any, needed to handle this expression
     *
     * @param forGrouping true if needed for grouping
     * @return the WatchMaker, or null if none is needed (for example if the expression can
     * be evaluated in streaming mode without extra watches).
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        // A watch is needed only when this expression consumes the stream; for other sweeps null
        // is returned and no extra watch is registered.
        EmptyTextNodeRemover scc = (EmptyTextNodeRemover)getExpression();
        if (Streamability.getSweep(scc) == Sweep.CONSUMING) {
            Expression select = scc.getBaseExpression();
            // If the base expression cannot be turned into a streaming pattern, no watch is made
            // and null is returned.
            Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
            if (selection != null) {
                // Each matching node fires the trigger, which passes its simple content to the
                // output through a SimpleContentFeed.
                return (watchManager, out, context) -> {
                    SimpleContentFeed action = new SimpleContentFeed(out);
                    Trigger watch = new Trigger(selection, action, context);
                    // The watch takes the watch manager's pipeline configuration so it shares the
                    // same event pipeline settings.
                    watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                    return watch;
                };

            }
        }
        return null;
    }

    /**
     * Get an ItemFeed that can evaluate an expression in streaming mode
     *
     * @param watchManager used to register watches and interpret their results
     * @param output       the item feed supplied as the destination for the results of processing each item in the input sequence
     * @return an ItemFeed that consumes the input sequence of items or documents and sends a sequence of output items
     * to the output item feed
     * @throws net.sf.saxon.trans.XPathException
     *          if things go wrong
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed output, XPathContext context) throws XPathException {
        return new FilteringFeed(watchManager, output, context,
                new FilteringFeed.FilterLambda((item, position) -> {
                    // Only text nodes whose string value has zero length are dropped; every other
                    // item, including whitespace-only text, is passed on.
                    if (AdjacentTextNodeMerger.isTextNode(item) && item.getUnicodeStringValue().isEmpty()) {
                        return FilteringFeed.FilterResult.SKIP;
                    } else {
                        return FilteringFeed.FilterResult.MATCHES;
                    }
                }));
    }
}
