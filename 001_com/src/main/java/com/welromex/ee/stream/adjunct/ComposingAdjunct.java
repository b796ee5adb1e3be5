package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * This class deals with streamable expressions that act as a wrapper around some
 * consuming expression, and make the result streamable simply by acting as a composing
 * action in a watch.
 */
public abstract class ComposingAdjunct extends StreamingAdjunct {

    /**
     * Builds the feed that receives the items of the consuming operand and computes this
     * expression's result.
     */
    public abstract ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed out, XPathContext context);

    /**
     * This provides the abstraction of make a watch corresponding to the item's activity,
     * and accepting an Action for the watch's action.
     *
     * @param forGrouping  if true, the watch is to be applied to the leading item of a group
     * @return the WatchMaker for making a watch corresponding to the instruction
     * @throws XPathException if there is some error in understanding the expression.
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Without a consuming operand there is nothing to stream, and null means no watch is
        // available.
        Operand consumingChild = Streamability.getConsumingOperand(getExpression());
        final Expression select = consumingChild == null ? null : consumingChild.getChildExpression();
        if (select == null) {
            return null;
        }

        // Method 1. If the actual selection can be a pattern, then
        // we can do a watch within a watch.

        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(
                select, getConfiguration(), null);

        if (selection != null) {
            // Method 1: a pattern match on the input fires the composing action for each selected
            // node.
            return (watchManager, out, context) -> {
                PipelineConfiguration pipe = watchManager.getPipelineConfiguration();
                final ItemFeed action = makeComposingAction(watchManager, out, context);
                // Make a trigger for firing the inner action
                Trigger watch = new Trigger(selection, action, context);
                watch.setPipelineConfiguration(pipe);
                return watch;
            };
        }
        // Method 2 applies only when the selection has an incremental posture and its adjunct can
        // build a transmission flow.
        if (Streamability.isIncrementalPosture(Streamability.getPosture(select))) {
            // Method 2. If the actual selection expression is incremental,
            // then we can use an adjunct to deal with it in streaming
            final StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
            if (adjunct instanceof TransmissionAdjunct) {
                return (watchManager, out, context) -> {
                    final ItemFeed action = makeComposingAction(watchManager, out, context);
                    return ((TransmissionAdjunct)adjunct).makeTransmissionFlow(watchManager, select, action, context);
                };
            }
        }

        // Neither method applies, so no watch is available.
        return null;
    }

}
