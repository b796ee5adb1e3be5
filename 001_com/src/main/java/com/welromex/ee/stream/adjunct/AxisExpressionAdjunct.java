package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;

/**
 * Streaming adjunct for an AxisExpression - the region of a tree selected by an axis expression (eg descendant::*)
 * when evaluated on the fly.
 */

public class AxisExpressionAdjunct extends StreamingAdjunct {


    /**
     * Create the adjunct; the expression to which it relates is set separately
     */

    public AxisExpressionAdjunct() {
    }

    /**
     * Get a pattern that selects nodes in the same way as this AxisExpression, provided
     * that the axis in question is a subtree axis.
     *
     * @param config the configuration
     * @return a suitable pattern, or null if no such pattern can be constructed
     */

    /*@Nullable*/
    @Override
    public Pattern toStreamingPattern(Configuration config) {

        AxisExpression ae = (AxisExpression)getExpression();
        int axis = ae.getAxis();

        try {
            // Only subtree axes can be matched as the stream passes; other axes give no pattern.
            if (!AxisInfo.isSubtreeAxis[axis]) {
                return null;
            }

            // Convert the path expression (axis::node-test) to an equivalent XSLT 2.0 pattern
            // So the pattern is constructed as (.)/axis::nodetest - this is to avoid converting
            // expressions like "axis::node-test[n]" to the pattern "(axis-nodetest)[n]", which
            // cannot be used as a streamable pattern.

            SlashExpression s = new SlashExpression(new ContextItemExpression(), ae.copy(new RebindingMap()));
            return s.toPattern(config);
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Make a tree of WatchMaker objects corresponding to the expression tree rooted at this expression.
     * This tree identifies those actions of the expression that can be performed as the document is
     * streamed on the fly. The method may return null if there are no such actions
     *
     * @param forGrouping true if the watch is to be used for constructing grouping instructions; in that
     *                    case only the first expression is watched (as it used to construct the grouping key)
     * @throws XPathException when failing with an error code
     * @return a WatchMaker that can create a tree of Watch objects
     */
    /*@Nullable*/
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        Configuration config = getConfiguration();
        List<String> failures = new ArrayList<>();
        // Failures are collected but never read; a null pattern alone means no watch.
        final Pattern pattern = StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
        if (pattern != null) {
            return (watchManager, out, context) -> {
                // The grouping key uses the first match only: position 1 matches and the next item
                // signals DONE, so watching stops early.
                if (forGrouping) {
                    // When watching a grouping key, we need to stop after the first matching node
                    out = new FilteringFeed(watchManager, out, context, new FilteringFeed.FilterLambda((item, position) ->
                            position == 1 ? FilteringFeed.FilterResult.MATCHES : FilteringFeed.FilterResult.DONE));
                }
                return new Trigger(pattern, out, context);
            };
        } else {
            return null;
        }
    }

    /**
     * Compute the static streamability properties of the expression
     *
     * @param contextInfo information about the expression's static context
     */

    /*@NotNull*/
    @Override
    public PostureAndSweep computeStreamability(/*@NotNull*/ ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        AxisExpression exp = (AxisExpression)getExpression();
        Posture contextPosture = contextInfo.getContextItemPosture();
        int axis = exp.getAxis();
        NodeTest test = exp.getNodeTest();

        // The result depends on both the context posture and the axis; anything not listed below
        // is free-ranging.
        switch (contextPosture) {
            case GROUNDED:
                return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
            case ROAMING:
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            case CLIMBING:
                // this can work only if motion along the axis selects nodes known to be ancestors of the current node
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        // Attributes and namespaces sit on the node itself and can be read without
                        // moving through the stream.
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            case STRIDING:
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                        // Children are read as the stream moves forward, so the sweep is
                        // consuming.
                        return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        // this is crawling unless the node test specifically locates text nodes or comment nodes,
                        // in which case it is striding
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        } else {
                            return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
                        }
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            case CRAWLING:
                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        // this becomes striding if the node test is one that can only select text nodes
                        // or comment/PI nodes
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        }
                        // In Java the missing break falls into default; the emitted goto gives the
                        // same fall-through in C#.
                        CSharp.emitCode("goto default;");
                    default:
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                    // This case comes after default but is still matched as its own label; self
                    // keeps the crawling posture.
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CRAWLING, Sweep.MOTIONLESS);
                }
            default:
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Add a message explaining why the expression is not streamable
     *
     * @param exp           the expression in question
     * @param axis          the axis, as an integer constant
     * @param contextClass  the posture of the context item (used in the error message)
     * @param reasons       list to which the message will be appended
     */

    private static void addFreeRangingMessage(/*@NotNull*/ Expression exp, int axis, Posture contextClass, List<String> reasons) {
        // A null list means no caller wants messages, and the method then does nothing.
        if (reasons != null) {
            reasons.add("Cannot use the " + AxisInfo.axisName[axis] + " axis when context posture is " + contextClass +
                    " (line " + exp.getLocation().getLineNumber() + ')');
        }
    }


}
