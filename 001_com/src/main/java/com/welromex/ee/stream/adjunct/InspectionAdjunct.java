/*
 * Serves as the base for adjuncts of functions that make a single consuming pass over a streamed
 * operand. getWatchMaker takes the first operand whose sweep is consuming and returns null unless
 * its posture is incremental. Otherwise the selecting expression becomes a streaming pattern
 * guarded by a Trigger. When no pattern can be made, the select expression's own adjunct supplies
 * the watch maker, with the feed as its output. In both cases the feed comes from getFeedMaker(0).
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract Adjunct class for implementation of functions that perform a single consuming inspection
 * of a streamed node
 */

public abstract class InspectionAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Only the first consuming operand is used.
        Operand consumer = null;
        for (Operand o : getExpression().operands()) {
            if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                consumer = o;
                break;
            }
        }
        if (consumer == null) {
            // An expression with no consuming operand raises an error here.
            throw new XPathException("No consuming operand found");
        }
        Expression select = consumer.getChildExpression();
        if (Streamability.isIncrementalPosture(Streamability.getPosture(select))) {
            return getInspectionWatchMaker(getExpression(), select, forGrouping);
        } else {
            return null;
        }
    }

    protected final WatchMaker getInspectionWatchMaker(Expression parent, Expression select, boolean forGrouping) throws XPathException {
        Pattern selection = Streamability.toStreamingPattern(select, getConfiguration());
        // The feed maker is always requested for argument 0.
        FeedMaker feedMaker = getFeedMaker(0);
        if (selection != null) {
            return (watchManager, out, context) -> {
                ItemFeed feed = feedMaker.makeItemFeed(watchManager, out, context);
                return new Trigger(selection, feed, context);
            };
        } else {
            StreamingAdjunct adjunct = makeStreamingAdjunct(getConfiguration(), select);
            WatchMaker selectWM = adjunct.getWatchMaker(forGrouping);
            // A selecting expression that yields no watch is rejected while the watch maker is
            // being built.
            if (selectWM == null) {
                throw new XPathException("No watch found for " + select.toShortString());
            }
            return (watchManager, out, context) -> {
                ItemFeed feed = feedMaker.makeItemFeed(watchManager, out, context);
                return selectWM.makeWatch(watchManager, feed, context);
            };
        }
    }

}
