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
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * Adjunct for a call on a shallow-descent streamable function. The first argument of such a function
 * is streamed; the remaining arguments must be grounded.
 */
public class ShallowDescentFunctionCallAdjunct extends TransmissionAdjunct {

    /**
     * Compute the actual streamability properties
     *
     * @param contextInfo  information about the context item
     * @param reasons      information about streamability problems is added to this list
     * @return the computed streamability
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A local list is used when the caller passed none, so reasons.add below never meets a
        // null list.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall)getExpression();

        UserFunction target = exp.getFunction();

        PostureAndSweep firstPs = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        Posture firstPosture = firstPs.getPosture();
        // The first argument is the streamed one. Only striding or grounded input keeps the
        // shallow-descent rules valid.
        if (firstPosture != Posture.STRIDING && firstPosture != Posture.GROUNDED) {
            reasons.add("Posture of first argument to a shallow-descent function must be striding or grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        PostureAndSweep otherPs = PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        if (exp.getOperanda().getNumberOfOperands() > 1) {
            RebindingMap rebindings = new RebindingMap();
            // Arguments 1..n are copied into an array shifted by one; for example, with three
            // arguments, children holds copies of args 1 and 2.
            Expression[] children = new Expression[exp.getOperanda().getNumberOfOperands() - 1];
            boolean interesting = false;
            for (int i=0; i<children.length; i++) {
                Expression arg = exp.getArg(i + 1);
                PostureAndSweep ps = Streamability.getStreamability(arg, contextInfo, reasons);
                // The general rules are run only when some later argument is not already grounded
                // and motionless; otherwise the default stays grounded and motionless.
                if (!ps.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    interesting = true;
                }
                // Copies are used so that placing them under the synthetic Block does not reparent
                // the operands of the real call.
                children[i] = arg.copy(rebindings);
            }
            if (interesting) {
                Block block = new Block(children);
                List<Operand> operands = new ArrayList<>(children.length);
                for (int i=0; i<children.length; i++) {
                    OperandRole original = exp.getOperanda().getOperand(i + 1).getOperandRole();
                    // The usage is taken from the declared parameter type (index shifted by one),
                    // not from the call's own operand role.
                    OperandUsage usage = Operand.typeDeterminedUsage(target.getArgumentType(i + 1).getPrimaryType());
                    OperandRole role = new OperandRole(original.getProperties(), usage);
                    Operand o2 = new Operand(children[i], block, role);
                    operands.add(o2);
                }
                otherPs = Streamability.generalStreamabilityRules(block, operands, contextInfo, reasons);
            }
        }

        if (otherPs.getPosture() != Posture.GROUNDED) {
            reasons.add("Arguments after the first must be grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // At most one pass over the stream is allowed, so two consuming sweeps are rejected.
        if (firstPs.getSweep() == Sweep.CONSUMING && otherPs.getSweep() == Sweep.CONSUMING) {
            reasons.add("More than one argument is consuming");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        if (firstPs.getSweep() == Sweep.FREE_RANGING || otherPs.getSweep() == Sweep.FREE_RANGING ) {
            reasons.add("All arguments must be streamable");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        if (firstPosture == Posture.GROUNDED) {
            // With grounded input, the result sweep is the wider of the two sweeps.
            return new PostureAndSweep(Posture.GROUNDED, Streamability.wider(firstPs.getSweep(), otherPs.getSweep()));
        } else {
            // If we can't have any selected arguments, we behave like a striding function
            UType itemType = target.getArgumentType(0).getPrimaryType().getUType();
            // A parameter type that admits neither documents nor elements has no children to
            // descend into.
            UType ok = itemType.intersection(UType.DOCUMENT.union(UType.ELEMENT));
            if (ok.equals(UType.VOID)) {
                return new PostureAndSweep(firstPosture, firstPs.getSweep());
            }
            // Or if the type of the argument is known to preclude matching a "shallow descent" node
            itemType = exp.getArg(0).getItemType().getUType();
            // The same test is applied to the static type of the actual argument.
            ok = itemType.intersection(UType.DOCUMENT.union(UType.ELEMENT));
            if (ok.equals(UType.VOID)) {
                return new PostureAndSweep(firstPosture, firstPs.getSweep());
            }
            // If we haven't shown it's a striding function, assume it's a shallow-crawling function
            return new PostureAndSweep(firstPosture, Sweep.CONSUMING);
        }
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        UserFunctionCall instruction = (UserFunctionCall)getExpression();
        Expression select = instruction.getArg(0);
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            // One action and trigger are made per evaluation. The action needs the watch manager
            // so that it can register the inner watch.
            return (watchManager, out, context) -> {
                ShallowDescentFunctionCallAction action = new ShallowDescentFunctionCallAction(getExpression(), out, context);
                action.setWatchManager(watchManager);
                return new Trigger(selection, action, context);
            };
        }
        // Null means the first argument cannot be expressed as a streaming pattern.
        return null;
    }


    /**
     * Action for a call on a shallow-descent function. Each item selected by the first argument is bound to
     * the first parameter of the function, and the inverted function body is then driven by an inner watch,
     * using a local context that holds the evaluated arguments.
     */

    private static class ShallowDescentFunctionCallAction extends ItemFeed {

        private XPathContextMajor localContext;

        private WatchManager watchManager;

        private StreamableUserFunction targetFunction;
        private Watch innerWatch;
        private boolean started;


        public ShallowDescentFunctionCallAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }

        /**
         * Set reference to the watch manager
         *
         * @param watchManager the manager responsible for controlling this evaluation
         */
        public void setWatchManager(WatchManager watchManager) {
            this.watchManager = watchManager;
        }

        /**
         * Open the action
         *
         * @param terminator object that must be notified if the input fails
         */
        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            UserFunctionCall exp = (UserFunctionCall)getExpression();
            // The target is resolved at open time from the dynamic context, so overriding
            // components are taken into account.
            Component target = exp.getTargetComponent(getContext());
            targetFunction = (StreamableUserFunction) target.getActor();
            targetFunction.makeInversion();
            // Set up a local context holding the evaluated arguments of the function call
            localContext = getContext().newContext();
            localContext.setCurrentComponent(target);
            // All arguments are evaluated once here. Slot 0 is later overwritten with each
            // selected node or item.
            Sequence[] args = exp.evaluateArguments(getContext(), true);
            localContext.setStackFrame(targetFunction.getStackFrameMap(), args);
            // Resetting started lets a reopened action create a fresh inner watch.
            started = false;
        }

        /**
         * Handle a start event for a node in the input selected by the streamable pattern
         *
         * @param node   the selected node
         * @param locationId location id of the node
         * @return null, so that the caller sends data to the originally registered Receiver
         * @throws XPathException if an error occurs
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            XPathContext context = localContext;
            context.setLocalVariable(0, node);
            start();
            // Each selected node re-anchors the same inner watch, and the watch is added for the
            // duration of that node.
            innerWatch.setAnchorNode(node);
            watchManager.addWatch(innerWatch, false);
            return null;
        }

        // Create and open the inner watch on first use
        private void start() throws XPathException {
            if (!started) {
                started = true;
                ComponentInversion inversion = targetFunction.getInversion();
                // The inner watch writes to this action's result feed and reads the parameters
                // from localContext.
                innerWatch = inversion.getWatch(watchManager, getResultFeed(), localContext);
                innerWatch.open(new Terminator());
            }

        }

        /**
         * Append an item to the current sequence
         *
         * @param item The item to be appended
         * @throws XPathException if a dynamic error occurs
         */
        @Override
        public void append(Item item) throws XPathException {
            if (!hasFailed()) {
                XPathContext context = localContext;
                context.setLocalVariable(0, item);

                start();
                ((Trigger)innerWatch).getAction().append(item);
            }
        }

        /**
         * Handle an end event for a node in the input selected by the streamable pattern
         *
         * @param locationId the location of the node or atomic value
         * @throws XPathException if an error occurs
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // This pairs with the addWatch call in startSelectedParentNode.
            watchManager.removeWatch(innerWatch);
        }

        @Override
        public void close() throws XPathException {
            // start is called so the inner watch exists even when nothing was selected; close on
            // an empty input then still runs the function's finalization.
            start();
            innerWatch.close();
            super.close();
        }

    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        ShallowDescentFunctionCallAction action = new ShallowDescentFunctionCallAction(getExpression(), out, context);
        action.setWatchManager(watchManager);
        return action;
    }

}
