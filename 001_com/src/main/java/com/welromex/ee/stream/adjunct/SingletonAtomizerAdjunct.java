/*
 * Streams atomization of a single node. The base expression is turned into a streaming pattern,
 * and the watch maker builds a Trigger on that pattern whose action is a TypedValueFeed writing to
 * out.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.TypedValueFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.pattern.Pattern;

/**
 * Adjunct for the corresponding expressions. It should only be used for the case where the operand
 * is always a single node.
 */
public class SingletonAtomizerAdjunct extends StreamingAdjunct {

    public SingletonAtomizerAdjunct() {
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        Expression select = ((SingletonAtomizer) getExpression()).getBaseExpression();
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        // If no streaming pattern can be made, null is returned instead of a watch maker;
        // forGrouping does not affect the result.
        if (selection != null) {
            return (watchManager, out, context) -> {
                TypedValueFeed action = new TypedValueFeed(out, context);
                Trigger watch = new Trigger(selection, action, context);
                // The trigger takes the watch manager's pipeline configuration.
                watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                return watch;
            };
        }
        return null;
    }
}
