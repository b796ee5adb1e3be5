package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * An abstract class for streaming adjuncts whose role is to propagate a "transmission watch" or (convenient,
 * non-standard terminology) a "frame of reference". A transmission watch is required for any expression
 * that streams consuming input to produce results, but it is carried from one to the other without
 * any particular need for the input and output to be aligned.
 */

public abstract class TransmissionAdjunct extends StreamingAdjunct
    implements FeedMaker {

    /**
     * Get a WatchMaker to make a custom Watch when an event is matched
     *
     * @return a WatchMaker to construct a Watch; return null if the posture of the expression is not incremental.
     * @param forGrouping true if the watch is required for grouping
     */
    /*@Nullable*/
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // A transmission watch is offered only for incremental postures. A null return tells
        // callers that this expression cannot be streamed this way.
        final Posture posture = Streamability.getPosture(getExpression());
        if (Streamability.isIncrementalPosture(posture) ) {
            return (watchManager, out, context) -> makeTransmissionFlow(watchManager, getExpression(), out, context);
        } else {
            return null;
        }
    }

    /**
     * Create a Trigger to handle events matching a pattern, in a situation where
     * an "outer watch" will already be in place, so the pattern configuration
     * starting with the inputs to this expression can be launched in already matched
     * mode. For example, in A/B[C/D[G], searching or striding are possible with respect to
     * predicate G, but any matches on G are to be interpreted only in the contact
     * of ancestors B and A. The Trigger nominated returned should take care of any striding
     * or searching that the construct requires. Actual handling of matched events, when
     * no further searching or striding is required, should be done by delegation to the item feed supplied
     * as an argument.
     * @param watchManager the manager that establishes watches for end nodes
     * @param exp          the expression whose operands carry the transmission watch
     * @param out          the item feed to which results are to be written. If there isn't one, the factory
*                     method must install a new one and return it.
     * @param context      the dynamic context.
     * @return an idle trigger.
     */
    public Trigger makeTransmissionFlow(
            final WatchManager watchManager,
            final Expression exp,
            ItemFeed out,
            final XPathContext context) throws XPathException {

        // The search order is: a consuming same-focus operand first, then any same-focus operand
        // with transmission usage, then the function-parameter step case. The first one found
        // wins.
        Expression select = null;

        // Find an operand, if any, that is consuming and has the same focus
        // as this expression: this carries the transmission watch.

        for (Operand o : exp.operands()) {
            if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING && o.hasSameFocus()) {
                select = o.getChildExpression();
                break;
            }
        }

        // Failing that, look for any same-focus operand with transmission usage.

        if (select == null) {
            for (Operand o : exp.operands()) {
                if (o.hasSameFocus() && o.getUsage() == OperandUsage.TRANSMISSION) {
                    select = o.getChildExpression();
                    break;
                }
            }
        }
        Pattern selection = null;
        // In a SimpleStepExpression applied to a function parameter, a child or descendant step
        // is turned into a pattern qualified by the parent or ancestor anchor
        if (select == null && exp instanceof SimpleStepExpression) {
            SimpleStepExpression sse = (SimpleStepExpression) exp;
            Expression lhs = sse.getLhsExpression();
            if (lhs instanceof LocalVariableReference &&
                    ((LocalVariableReference)lhs).getBinding() instanceof UserFunctionParameter) {
                // This implies that the supplied value is being selected in its entirety.
                AxisExpression ae = (AxisExpression) sse.getRhsExpression();
                // Only the child and descendant axes yield a pattern, anchored by parent and by
                // ancestor respectively. Any other axis leaves selection null, which raises
                // SXST0067 below.
                int axis = ae.getAxis();
                if (axis == AxisInfo.CHILD) {
                    selection = new AncestorQualifiedPattern(
                            new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.PARENT);
                } else if (axis == AxisInfo.DESCENDANT) {
                    selection = new AncestorQualifiedPattern(
                            new NodeTestPattern(ae.getNodeTest()), AnchorPattern.getInstance(), AxisInfo.ANCESTOR);
                }
            }
        }
        // If neither an operand nor a pattern was found, there is no transmission watch, and
        // SXST0067 is raised.
        if (select == null && selection == null) {
            throw new XPathException(
                    "No transmission watch for " + exp.toShortString(), "SXST0067", exp.getLocation());
        }

        if (select != null && selection == null) {
            // Converting the operand to a streaming pattern may still leave selection null. In
            // that case the operand's own adjunct has to supply the flow instead.
            selection = Streamability.toStreamingPattern(select, context.getConfiguration());
        }
        // The feed is built before branching, so both the trigger and any delegated flow write
        // through this adjunct's feed.
        final ItemFeed fw = makeItemFeed(watchManager, out, context);
        if (selection != null) {
            return new Trigger(selection, fw, context);
        } else {
            final StreamingAdjunct sa = makeStreamingAdjunct(
                    getConfiguration(), select);
            if (sa instanceof TransmissionAdjunct) {
                // The flow is delegated recursively with this adjunct's feed as output. Only
                // another TransmissionAdjunct can carry it; any other adjunct type fails with
                // SXST0067.
                return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, fw, context);
            } else {
                throw new XPathException(
                        "No transmission filter available for " + (select).toShortString(), "SXST0067", exp.getLocation());
            }
        }
    }


}
