/*
 * Streams calls to a user function whose first parameter absorbs its input, by running the called
 * function's own streaming inversion over the nodes or items selected by that first argument. The
 * static check first rejects a first argument with crawling posture, and only then applies the
 * general rules with the argument marked as absorbed. At run time, getWatchMaker turns the first
 * argument into a pattern and wraps an AbsorbingFunctionCallAction in a Trigger, while
 * makeItemFeed builds the same action without a trigger. The action prepares the function's stack
 * frame on open, creates the inner watch lazily on the first node or item, binds each one to local
 * slot 0, and closes and unregisters the inner watch on close.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * This adjunct deals with calls to user functions whose first argument is declared
 * with streamability="absorbing".
 */
public class AbsorbingFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * Compute the streamability of the construct (other than its subexpressions)
     *
     * @param contextInfo the static context item information
     * @param reasons     used to accumulate reasons why the expression is not streamable; if null,
     *                    no reasons are returned to the caller.
     * @return a PostureAndSweep object describing the actor's posture and sweep
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Callers may pass null to say they do not want reasons; a private list is used instead so
        // the add call below needs no null check, and whatever it collects is discarded.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall)getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operanda = exp.getOperanda().copy();

        // The first argument is given TRANSMISSION usage while the crawling posture check is made;
        // the other arguments get the usage determined by their declared types

        operanda[0].setUsage(OperandUsage.TRANSMISSION);
        // The loop starts at 1 because the first argument's usage is handled separately above.
        // Each remaining argument takes the usage implied by the primary type of its declared
        // parameter type.
        for (int i=1; i< operanda.length; i++) {
            operanda[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }

        // Only the first argument is analysed here, against the caller's context item information,
        // because its posture decides whether absorption is possible at all.
        PostureAndSweep first = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        // A crawling first argument may select nested nodes, for example an element and also one
        // of its descendants, and it cannot be absorbed. The call is then reported as roaming and
        // free-ranging, which counts as not streamable.
        if (first.getPosture() == Posture.CRAWLING) {
            reasons.add(
                    "The first argument to a function with streamability=absorbing must not have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // The usage is switched to ABSORPTION only after the crawling check has passed, so the
        // general rules below treat the first argument as fully consumed by the call.
        operanda[0].setUsage(OperandUsage.ABSORPTION);
        return Streamability.generalStreamabilityRules(exp, exp.operands(), contextInfo, reasons);

    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        UserFunctionCall instruction = (UserFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // A null reasons list is passed, so any explanation of why the pattern could not be built
        // is dropped. A null pattern makes this method return null instead of a watch maker.
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            // Each time the maker is invoked it creates a new action bound to the given watch
            // manager, and the trigger fires that action on the nodes that match the first
            // argument's pattern.
            return (watchManager, out, context) -> {
                AbsorbingFunctionCallAction action = new AbsorbingFunctionCallAction(getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        } else {
            return null;
        }
    }

    /**
     * Feed that drives the target function's inversion. localContext holds the function's stack
     * frame, innerWatch is the watch built from the inversion, and started records whether that
     * watch has been created for the current open.
     */
    private static class AbsorbingFunctionCallAction extends ItemFeed {
        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        private boolean started;

        public AbsorbingFunctionCallAction(
                Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall) getExpression();
            // The target component is resolved against the dynamic context, and its actor is cast
            // to StreamableUserFunction. The cast assumes the function was compiled for streaming
            // and will throw ClassCastException otherwise.
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            targetFunction.makeInversion();
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            // All arguments are evaluated in the caller's context, once per open, before any
            // streamed node arrives. The resulting frame is then installed in the new context that
            // belongs to the function.
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            // The flag is reset so that each open builds a fresh inner watch the first time input
            // arrives.
            started = false;
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            XPathContext context = localContext;
            // Slot 0 is the first parameter, so each selected node becomes the function's absorbed
            // argument.
            context.setLocalVariable(0, node);
            boolean first = !started;
            start();
            innerWatch.setAnchorNode(node);
            // The watch is registered with the manager only for the first node. For later nodes
            // the same registered watch is re-anchored, so it is never added twice.
            if (first) {
                watchManager.addWatch(innerWatch, false);
            }
            return null;
        }

        /**
         * The method is idempotent because of the started flag: the first call builds the watch
         * from the function's inversion, sends its output to this action's result feed, and opens
         * it. Later calls do nothing.
         */
        private void start() throws XPathException {
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResultFeed(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // Once the feed has failed, further items are ignored. Otherwise the item is bound to
            // slot 0 and passed straight to the inner watch's action, and the cast requires that
            // action to belong to a Trigger.
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);
                start();
                ((Trigger) innerWatch).getAction().append(item);
            }
        }

        /**
         * Nothing happens at the end of a selected node, because the inner watch stays open across
         * all selected nodes until close.
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {

        }

        @Override
        public void close() throws XPathException {
            // Calling start first means innerWatch exists and has been opened even when no node or
            // item was ever selected, so the close call below never sees a null watch.
            start();
            innerWatch.close();
            watchManager.removeWatch(innerWatch);
        }


    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        AbsorbingFunctionCallAction feed = new AbsorbingFunctionCallAction(getExpression(), out, context);
        feed.setWatchManager(watchManager);
        return feed;

    }
}
