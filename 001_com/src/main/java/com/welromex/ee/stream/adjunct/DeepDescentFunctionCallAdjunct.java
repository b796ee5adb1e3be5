/*
 * Checks whether a call to a deep-descent user function can be streamed, and at run time drives
 * that function's inverted form over the nodes or items that its first argument selects.
 * computeStreamability requires the first argument to be striding or grounded and every later
 * argument to be grounded and motionless. It then analyses the function body and derives the
 * call's posture and sweep. getWatchMaker and makeItemFeed both produce a
 * DeepDescentFunctionCallAction, either behind a Trigger on a pattern built from the first
 * argument or as a plain feed. The action binds each selected node or item to parameter slot 0 of
 * a private context and forwards events to a watch created from the function's inversion.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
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
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * An adjunct for handling calls to a user-defined function whose declared streamability is deep-descent
 */
public class DeepDescentFunctionCallAdjunct extends TransmissionAdjunct {



    /**
     * Each failed rule adds a reason and yields ROAMING_AND_FREE_RANGING. A grounded first
     * argument is accepted without looking at the body.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // With a local list, the later reasons.add calls need no null checks; reasons added here
        // are not visible to the caller.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall)getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operands = exp.getOperanda().copy();
        // The first argument is marked as transmitted; each later argument's usage follows the
        // primary type declared for that parameter.
        operands[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operands.length; i++) {
            operands[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        PostureAndSweep firstArgPS = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture firstArgPosture = firstArgPS.getPosture();
        // Climbing, crawling and roaming first arguments are all rejected here.
        if (firstArgPosture != Posture.STRIDING && firstArgPosture != Posture.GROUNDED) {
            reasons.add("Posture of first argument to a deep-descent function must be striding or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        for (int argIndex = 1; argIndex < exp.getArity(); argIndex++) {
            Expression arg = exp.getArg(argIndex);
            // Each later argument must be exactly GROUNDED_AND_MOTIONLESS, so a grounded but
            // consuming argument is also rejected.
            if (Streamability.getStreamability(arg, contextInfo, reasons) != PostureAndSweep.GROUNDED_AND_MOTIONLESS) {
                reasons.add("Posture of the second and subsequent arguments to a deep-descent function " +
                        "must (for now) be grounded and motionless");
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        // A grounded first argument keeps its own sweep, so the body's posture never matters for
        // it.
        if (firstArgPosture == Posture.GROUNDED) {
            return new PostureAndSweep(Posture.GROUNDED, firstArgPS.getSweep());
        }

        // analyze the body of the called function

        PostureAndSweep bodyPS = Streamability.getStreamability(target.getBody(), contextInfo, reasons);
        // Reached only for a striding first argument; the body must then crawl relative to the
        // node it is given.
        if (bodyPS.getPosture() != Posture.CRAWLING) {
            reasons.add("The body of the deep-descent function must have crawling posture");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Both motionless and consuming body sweeps are accepted.
        if (bodyPS.getSweep() == Sweep.FREE_RANGING) {
            reasons.add("The body of the deep-descent function must have motionless or consuming sweep");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        ItemType declared = target.getArgumentType(0).getPrimaryType();
        // True when the declared type of parameter 1 could match a document or element node, the
        // only kinds that have descendants.
        boolean declaredTypeAllowsParentNodes = th.relationship(
                declared, NodeKindTest.DOCUMENT) != Affinity.DISJOINT ||
                th.relationship(declared, NodeKindTest.ELEMENT) != Affinity.DISJOINT;
        ItemType supplied = exp.getArg(0).getItemType();
        boolean suppliedTypeAllowsParentNodes = th.relationship(
                supplied, NodeKindTest.DOCUMENT) != Affinity.DISJOINT ||
                th.relationship(supplied, NodeKindTest.ELEMENT) != Affinity.DISJOINT;
        // Example: declared element() and supplied node() both overlap ELEMENT, giving (STRIDING,
        // CONSUMING); declared attribute() is disjoint from both kinds, so the first argument's
        // own posture and sweep are returned.
        if (declaredTypeAllowsParentNodes && suppliedTypeAllowsParentNodes) {
            // Parent nodes may be supplied, so their descendants are consumed
            return new PostureAndSweep(firstArgPosture, Sweep.CONSUMING);
        } else {
            return firstArgPS;
        }
    }




    /**
     * Returns null when the first argument cannot be turned into a streaming pattern, so no watch
     * is then created.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        UserFunctionCall instruction = (UserFunctionCall)getExpression();
        Expression select = instruction.getArg(0);
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(
                select, getConfiguration(), null);
        if (selection != null) {
            // Each use of the maker builds a fresh action, so every watch manager gets its own
            // context, arguments and inner watch.
            return (watchManager, out, context) -> {
                DeepDescentFunctionCallAction action =
                        new DeepDescentFunctionCallAction(
                                getExpression(), out, context);
                // Must be set before the action receives events, because startSelectedParentNode
                // and start() both use the watch manager.
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        }
        return null;
    }

    /**
     * The event-handler that is notified of the start and end of the selected elements;
     * it also therefore has access to the selected element node. These actions are invoked
     * only while processing the element traversal itself.
     */

    private static class DeepDescentFunctionCallAction extends ItemFeed {

        /**
         * Major context that holds the called function's stack frame; slot 0 is overwritten for
         * every node or item received.
         */
        private XPathContextMajor localContext;
        private WatchManager watchManager;
        private StreamableUserFunction targetFunction;

        /**
         * Created lazily by start(), at most once per open().
         */
        private Watch innerWatch;
        private boolean started;

        DeepDescentFunctionCallAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }

        /**
         * Notify start of processing, immediately prior to sending the first event
         *
         * @param terminator a terminator which can be used to abort the processing
         */

        @Override
        public void open(Terminator terminator) throws XPathException {
            // The inherited open runs first, so its setup is in place before the target function
            // is resolved.
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall)getExpression();
            // The target component is looked up through the dynamic context rather than taken from
            // the static function.
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction)target.getActor();
            // The inversion has to exist before start() calls getInversion().
            targetFunction.makeInversion();

            // A new context keeps the function's local variables apart from those of the calling
            // context.
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);

            // The arguments are evaluated once per open in the caller's context; slot 0 is later
            // replaced by each selected node or item.
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            // Resetting the flag makes each open() build a new inner watch on the next event or at
            // close.
            started = false;
        }

        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        /**
         * Notify the start of the selected element, specifying its node identifier
         *
         * @param node       The node representing the selected element
         * @param locationId location of the instruction in the query or stylesheet
         * @return a Receiver to receive copies of nodes within the element, or null
         */

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // The node becomes parameter 0, and the inner watch is anchored at it and registered
            // so the body sees this node's descendant events. Null is returned because no copy of
            // the subtree is needed.
            XPathContext context = localContext;
            context.setLocalVariable(0, node);
            start();
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false);
            return null;
        }

        /**
         * Creates the inner watch from the function's inversion, writing to this feed's result
         * feed; the guard limits this to one watch per open().
         */
        private void start() throws XPathException {
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                innerWatch = inversion.getWatch(watchManager, getResultFeed(), localContext);
                innerWatch.open(new Terminator());
            }
        }

        /**
         * Process an item belonging to the selected element.
         *
         * @param item The item (which might be a node or atomic value)
         */

        @Override
        public void append(Item item) throws XPathException  {
            // Items arriving after a failure are ignored. Otherwise each item is bound to slot 0
            // and passed to the inner watch's action, which requires the inversion's watch to be a
            // Trigger.
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);
                start();
                ((Trigger)innerWatch).getAction().append(item);
            }
        }

        /**
         * Notify the end of the element previously selected.
         *
         * @param locationId location of the instruction in the query or stylesheet
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException  {
            // Unregistering stops events after the selected element's end from reaching the
            // function body.
            watchManager.removeWatch(innerWatch);
         }


        @Override
        public void close() throws XPathException {
            // Calling start() first makes sure the inner watch exists and is closed even when
            // nothing was selected.
            start();
            innerWatch.close();
            super.close();
        }
    }

    /**
     * The same action as the trigger path, returned directly so items are pushed into it without
     * pattern matching.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        DeepDescentFunctionCallAction action =
                new DeepDescentFunctionCallAction(
                        getExpression(), out, context);
        // As in getWatchMaker, the watch manager has to be attached before any event arrives.
        action.setWatchManager(watchManager);
        return action;
    }


}
