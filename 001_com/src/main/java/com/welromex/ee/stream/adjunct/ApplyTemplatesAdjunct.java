package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ApplyTemplatesFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for an ApplyTemplates instruction
 */

public class ApplyTemplatesAdjunct extends StreamingAdjunct implements FeedMaker {


    public ApplyTemplatesAdjunct() {
    }

    /**
     * Set the instruction to which this adjunct is related
     * @param exp the instruction, expected to be an ApplyTemplates
     */
    @Override
    public void setExpression(Expression exp) {
        super.setExpression(exp);
    }


    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A null list is replaced so the checks below can always record a reason; the caller does
        // not see messages added to this local list.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }

        // The cast assumes the adjunct was attached to an ApplyTemplates instruction; any other
        // expression gives a ClassCastException here.
        ApplyTemplates exp = (ApplyTemplates)getExpression();
        PostureAndSweep selectPS = Streamability.getStreamability(exp.getSelectExpression(), contextInfo, reasons);
        if (selectPS.getPosture() == Posture.GROUNDED) {
            // A grounded select expression (for example, the absent select of xsl:next-match)
            // needs only the general rules.
            return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
        }
        // Although we've been told that the operator is streamable, we do a few last-minute checks.

        // The select expression must not contain a sortexpression.
        if (exp.getSelectExpression() instanceof SortExpression) {
            // Sorting needs the whole selected sequence before any template runs, which is why a
            // sorted select is rejected outright.
            reasons.add("Cannot use sorting in a streamable template");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // If the mode is not a streamable mode, reject
        Mode mode = exp.getMode();
        // When the instruction uses the current mode, the target is only known at run time, so the
        // declared-streamable check applies only to an explicit mode.
        if (!exp.usesCurrentMode()) {
            if (mode != null && !mode.isDeclaredStreamable()) {
                StructuredQName modeName = mode.getModeName();
                // An unnamed mode has no name to report, so a placeholder keeps the message
                // readable.
                String name = (modeName == null ? "(unnamed)" : modeName.getDisplayName());
                reasons.add("Cannot use non-streamable mode " + name + " in a streamable template");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        // To avoid problems with freeranging, don't allow climbing or crawling select expressions
        if (selectPS.getPosture() == Posture.CLIMBING) {
            // These checks run after the grounded and mode checks, so a grounded select is never
            // rejected for its posture.
            reasons.add("In a streaming apply-templates instruction, the select expression must not have climbing posture (for example, it cannot select ancestors)");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (selectPS.getPosture() == Posture.CRAWLING) {
            reasons.add("In a streaming apply-templates instruction, the select expression must not have crawling posture (for example, it cannot select descendants)");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Striding selects that passed every check still go through the general rules, which
        // combine the postures and sweeps of all operands.
        return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);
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
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The lambda below captures this instruction, so the target mode is resolved again each
        // time a watch is made, against that call's context.
        final ApplyTemplates instruction = (ApplyTemplates)getExpression();
        Expression select = instruction.getSelectExpression();
        // A grounded select reads nothing from the stream, so there is nothing to watch.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
        // A watch can be built either from a pattern or from a transmission flow; with neither, no
        // watch is possible and null is returned.
        if (selection == null && !(sa instanceof TransmissionAdjunct)) {
            return null;
        }
        return (watchManager, out, context) -> {
            // The mode is taken from the dynamic context because the current mode is only known at
            // run time.
            Component.M actualMode = instruction.getTargetMode(context);
            ApplyTemplatesAction action = new ApplyTemplatesAction(getExpression(), out, context);
            action.setMode(actualMode);
            action.setWatchManager(watchManager);
            // When both are available, the pattern is preferred over the transmission flow.
            if (selection != null) {
                return new Trigger(selection, action, context);
            } else {
                return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, action, context);
            }
        };

    }

    /**
     * Make an ItemFeed that is capable of streaming the supplied expression. The ItemFeed is responsible for
     * the evaluation of this expression, with the context as supplied.
     *
     * @param watchManager the WatchManager
     * @param out     the place to send the results of the evaluation
     * @param context the dynamic evaluation context
     * @throws net.sf.saxon.trans.XPathException in the event of dynamic errors
     * @return the new ItemFeed
     */

    @Override
    public ItemFeed makeItemFeed(/*@NotNull*/ WatchManager watchManager, /*@NotNull*/ ItemFeed out, XPathContext context) throws XPathException {
        // When the select consumes the stream, the apply-templates feed itself handles it;
        // otherwise the first consuming operand, counted by index, is given a default feed.
        if (Streamability.getSweep(((ApplyTemplates)getExpression()).getSelectExpression()) == Sweep.CONSUMING) {
            // fall through
        } else {
            int i = 0;
            for (Operand o : getExpression().operands()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    return getDefaultFeedMaker(i).makeItemFeed(watchManager, out, context);
                }
                i++;
            }
        }
        // This is also reached when no operand is consuming.
        return new ApplyTemplatesFeed((ApplyTemplates)getExpression(), out, context);
    }

}
