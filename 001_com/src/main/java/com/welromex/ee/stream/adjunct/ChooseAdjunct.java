package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.BooleanEvaluator;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.BooleanValue;

/**
 * This class implements streaming of xsl:choose: in particular,
 * getting watches for streaming and making Actions to correspond to the watches. The task is relatively
 * simple, because only one branch action fires.
 */

public class ChooseAdjunct extends TransmissionAdjunct {

    /**
     * The position of the first condition that is a consuming expression, -1 if there is none,
     * or -2 if not yet computed
     */

    int consumingCondition = -2;

    /**
     * This records the inverted state of the consuming expression, if there is such
     */

    Inversion invertedCondition;

    /**
     * When a watch is set, this records the inversions corresponding to each action
     */

    Inversion[] actionInversions;

    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        // One cached inversion slot per branch, filled lazily when a watch is made.
        actionInversions = new Inversion[((Choose) getExpression()).size()];
    }

    /**
     * Get the first consuming condition
     *
     * @return the position of the first consuming condition in the Choose expression, or -1 if there is none
     * @throws XPathException if there were errors in the inversion machinery
     */

    private int getConsumingCondition() throws XPathException {
        // Computed once and cached; -2 means not yet computed. Only the first consuming condition
        // is recorded, and its inverted form is kept.
        if (consumingCondition == -2) {
            consumingCondition = -1;
            int cond = 0;
            for (Operand o : ((Choose) getExpression()).conditions()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    consumingCondition = cond;
                    invertedCondition = Inversion.invertExpression(o.getChildExpression(), false);
                    break;
                }
                cond++;
            }
        }
        return consumingCondition;
    }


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
        final Choose exp = (Choose) getExpression();
        // A watch can only be generated when none of the conditions is consuming
        if (getConsumingCondition() < 0) {
            // Conditions are evaluated when the watch is made, so the first true branch alone
            // decides the output.
            return (watchManager, out, context) -> {
                BooleanEvaluator[] booleanEvaluators = exp.getConditionEvaluators();
                out.open(new Terminator());
                // Wrapping in NoOpenFeed after opening here keeps the action from opening out a
                // second time.
                out = new NoOpenFeed(out, context);
                for (int i = 0; i < exp.size(); i++) {
                    boolean truth = booleanEvaluators[i].eval(context);
                    if (truth) {
                        Expression action = exp.getAction(i);
                        // A consuming action becomes its own watch; its inversion is built once
                        // per branch and reused.
                        if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                            Inversion actionInversion = actionInversions[i];
                            if (actionInversion == null) {
                                actionInversion = Inversion.invertExpression(action, forGrouping);
                                actionInversions[i] = actionInversion;
                            }
                            return actionInversion.getWatch(watchManager, out, context);
                        } else {
                            SequenceIterator iter = action.iterate(context);
                            // A non-consuming action is written at once, and the no-op watch below
                            // is still returned so the caller gets a Trigger.
                            SequenceTool.supply(iter, out::append);
                            break;
                        }
                    }
                }
                // No consuming action fired: create a no-op watch.
                return new Trigger(new NodeTestPattern(ErrorType.getInstance()), new FilteringFeed(watchManager, out, context, FilteringFeed.OpaqueFilter), context);
            };
        } else {
            return null;
        }
    }

    /**
     * Make a transmission flow to implement this expression in streaming
     *
     * @param out   The ItemFeed for handling the instruction's output
     * @param exp   the expression being implemented
     * @param context
     *              @return the Trigger corresponding to the instruction
     */

    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out, XPathContext context) throws XPathException {
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, out, context);
        } else {
            // A consuming condition allows no watch, so this flow cannot be built.
            throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
        }
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return getFeedMaker(-1).makeItemFeed(watchManager, out, context);
    }


    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Make sure there is an inverted watch for the consuming condition
        if(getConsumingCondition() < 0) {
            // Only a choose with a consuming condition can stream through a feed; without one, a
            // watch is expected instead.
            throw new XPathException("Streaming xsl:choose: expecting a watch");
        }

        return new FeedMakerForConsumingCondition(this, getConsumingCondition());
    }


    /**
     * A FeedMaker that wraps a "choose" expression that has a consuming condition: the condition
     * is evaluated by a boolean feed, whose result selects the action to be evaluated.
     */

    private static class FeedMakerForConsumingCondition implements FeedMaker {

        final ChooseAdjunct chooseAdjunct;
        final Choose expression;
        final int consumingCondition;

        public FeedMakerForConsumingCondition(ChooseAdjunct adjunct, int consumingCondition) {
            this.chooseAdjunct = adjunct;
            expression = (Choose) adjunct.getExpression();
            this.consumingCondition = consumingCondition;
        }

        @Override
        public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
            ItemFeed action = new ItemFeedForConsumingCondition(expression, consumingCondition, out, context);
            // The consuming condition streams into a boolean feed; its single true/false result
            // reaches the action feed's append().
            return new BooleanFnFeed.Positive(watchManager, expression, action, context);
        }
    }

    private static class ItemFeedForConsumingCondition extends ItemFeed {

        private final int consumingCondition;
        private boolean matched = false;
        BooleanEvaluator[] booleanEvaluators;

        public ItemFeedForConsumingCondition(Expression expression, int consumingCondition, ItemFeed out, XPathContext context) {
            super(expression, out, context);
            this.consumingCondition = consumingCondition;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            final Choose expression = (Choose) getExpression();
            booleanEvaluators = expression.getConditionEvaluators();
            super.open(terminator);
            // Conditions before the consuming one are tested at open, since they need no streamed
            // input; a match here wins, and the consuming result is ignored later.
            for (int i = 0; i < consumingCondition; i++) {
                boolean truth = booleanEvaluators[i].eval(getContext());
                if (truth) {
                    SequenceIterator iter = expression.getAction(i).iterate(getContext());
                    processItems(iter, getNextOutputter());
                    matched = true;
                    break;
                }
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // The item is the BooleanValue produced by the BooleanFnFeed, and only one arrives.
            boolean truth = ((BooleanValue) item).getBooleanValue();
            Choose expression = (Choose) getExpression();
            Expression selectedAction = null;
            if (!matched) {
                if (!truth) {
                    // When the consuming condition is false, only conditions after it are tried,
                    // in order; the first true one wins.
                    for (int i = consumingCondition + 1; i < expression.size(); i++) {
                        if (booleanEvaluators[i].eval(getContext())) {
                            selectedAction = expression.getAction(i);
                            break;
                        }
                    }
                } else {
                    selectedAction = expression.getAction(consumingCondition);
                }
            }
            if (selectedAction != null) {
                SequenceIterator iter = selectedAction.iterate(getContext());
                processItems(iter, getNextOutputter());
            }
        }

    }
}
