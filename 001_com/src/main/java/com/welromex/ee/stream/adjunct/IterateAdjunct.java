package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.IterateAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct representing an iterate instruction in the stylesheet
 */
public class IterateAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Compute the Streamability of this expression
     *
     * @param contextInfo information about the available context item
     * @param reasons     used if the caller wants to know why something isn't streamable
     * @return the computed Streamability
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The initial parameter values and the on-completion expression must both be motionless;
        // only then does the result follow the for-each rules on the select and action.
        IterateInstr exp = (IterateInstr)getExpression();
        PostureAndSweep initiallyPS = Streamability.getStreamability(
                exp.getInitiallyExp(),
                contextInfo,
                reasons);
        if (initiallyPS.getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:param initializer is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        PostureAndSweep finallyPS = Streamability.getStreamability(
                exp.getOnCompletion(),
                contextInfo,
                reasons);
        if (finallyPS.getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:on-completion expression is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return ForEachAdjunct.getStreamability(exp, contextInfo, reasons);
    }

    /**
     * Get a WatchMaker for attaching a Flow to the event stream on behalf of this Adjunct.
     * The default for this method is to delegate to the streaming pattern for the contained
     * expression; but some Adjuncts may have other requirements. For example an Adjunct handling
     * xsl:iterate triggers on the select expression rather than on the actions within the loop,
     * which is why it overrides this method.
     *
     * @param forGrouping Set to true if we're attaching a trigger to trigger a for-each-group,
     *                    because in this case we will always trigger an action even though no nodes (or matching
     *                    nodes) have been consumed.
     * @return a WatchMaker for instantiating the Flow
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The trigger is placed on the select expression, because each selected item starts one
        // iteration of the loop.
        Expression select = ((IterateInstr)getExpression()).getSelectExpression();
        Expression action = ((IterateInstr)getExpression()).getActionExpression();
        Configuration config = getConfiguration();
        // A grounded select reads nothing from the stream, so no watch is needed and null is
        // returned.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }
        Inversion body = null;
        // Only a consuming body needs inverting; a motionless body is evaluated directly on each
        // item and actionInversion stays null.
        if (Streamability.getSweep(action) == Sweep.CONSUMING) {
            body = Inversion.invertExpression(action, forGrouping);
        }
        final Inversion actionInversion = body;
        // If no streaming pattern can be made for the select, the select's own adjunct builds a
        // transmission flow instead; that adjunct must be a TransmissionAdjunct.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        // The lambda creates a new IterateAction each time the watch is instantiated, so iteration
        // state is not shared between instances.
        return (watchManager, out, context) -> {
            IterateAction actor = new IterateAction(watchManager, getExpression(), out, context);
            actor.setInversion(actionInversion);
            if (selection != null) {
                return new Trigger(selection, actor, context);
            } else {
                TransmissionAdjunct adjunct = (TransmissionAdjunct)sa;
                return adjunct.makeTransmissionFlow(watchManager, select, actor, context);
            }
        };
    }

    /**
     * Make a push-mode ItemFeed for this expression.
     *
     * @param watchManager The object that determines the streaming rules
     * @param out          The output ItemFeed that receives the streamed nodes
     * @param context      The dynamic context for the transformation or query.
     * @return an ItemFeed implementing the transformation logic of this expression,
     * returning its output to the specified ItemFeed
     * @throws XPathException if any compile-time exception occurs
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return new IterateAction(watchManager, getExpression(), out, context);
    }

}
