package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.MotionlessFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * The inversion of an expression: the expression turned inside out, so that it can be evaluated by
 * pushing the nodes of a streamed document into it instead of pulling them.
 * <p>
 * An expression with a consuming operand becomes a route: a list of push actions, one for each
 * expression on the path from the top-level expression down to the operand that reads the stream,
 * ending in the watch that selects the streamed nodes. The first push action belongs to the
 * top-level expression and writes to the output; each later action writes to the one before it.
 * When the inversion is instantiated by {@link #getWatch}, the feeds are made from the first
 * action to the last, and the innermost one is attached to a {@link Trigger}.
 */
public class Inversion {

    /**
     * One step of the route: the expression whose evaluation this action performs, the factory for
     * the feed that does it, and which operand of the expression supplies the streamed input.
     */
    public static class PushAction {
        /**
         * The expression evaluated by this action
         */
        public Expression expression;
        /**
         * The factory for the feed that evaluates the expression
         */
        public FeedMaker feedMaker;
        /**
         * How the action is implemented, as one of the implementation-method constants of
         * {@link Expression}: {@link Expression#ITEM_FEED_METHOD} for an action performed by a feed
         * made by the feed maker
         */
        public int pushMethod = Expression.ITEM_FEED_METHOD;
        /**
         * The position of the streamed operand among the operands of the expression
         */
        public int streamingChildSequence;

        public PushAction copy() {
            PushAction a = new PushAction();
            a.expression = expression;
            a.feedMaker = feedMaker;
            a.pushMethod = pushMethod;
            a.streamingChildSequence = streamingChildSequence;
            return a;
        }
    }

    private final List<PushAction> route = new ArrayList<>();
    private Pattern selection;
    private WatchMaker watchMaker;

    protected Inversion() {
    }

    /**
     * Invert an expression
     *
     * @param exp         the expression to be inverted; its streamability must have been computed
     * @param forGrouping true if the inversion is needed for the action of a grouping instruction
     * @return the inversion
     * @throws XPathException if the expression cannot be evaluated in streamed mode
     */
    public static Inversion invertExpression(Expression exp, boolean forGrouping) throws XPathException {
        Inversion inversion = new Inversion();
        inversion.invertInto(exp, forGrouping);
        return inversion;
    }

    /**
     * Walk down the streaming path of an expression, adding a push action for every expression
     * that passes streamed input on, until an expression is reached that can select the streamed
     * nodes itself: either by a pattern or by a watch supplied by its streaming adjunct.
     */
    protected void invertInto(Expression exp, boolean forGrouping) throws XPathException {
        Configuration config = exp.getConfiguration();
        Expression current = exp;
        while (true) {
            // A non-consuming expression ends the route. It gets a MotionlessFeed, and the trigger
            // uses the anchor pattern, so it fires once, on the anchor node.
            if (Streamability.getSweep(current) != Sweep.CONSUMING) {
                // A motionless expression is evaluated once, against the anchor node
                PushAction action = new PushAction();
                action.expression = current;
                // This is an effectively final copy for the lambda, because current is reassigned
                // as the loop descends.
                final Expression motionless = current;
                action.feedMaker = (watchManager, out, context) -> new MotionlessFeed(motionless, out, context);
                route.add(action);
                selection = AnchorPattern.getInstance();
                return;
            }
            // When the expression can be expressed as a pattern, no push action is added for it.
            // The trigger selects the matching nodes and passes them straight to the feed made by
            // the previous action.
            Pattern pattern = Streamability.toStreamingPattern(current, config);
            if (pattern != null) {
                selection = pattern;
                return;
            }
            StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(config, current);
            // The adjunct may supply its own watch. forGrouping is passed through, since grouping
            // actions may need a different watch.
            WatchMaker maker = adjunct.getWatchMaker(forGrouping);
            if (maker != null) {
                watchMaker = maker;
                return;
            }
            Operand consuming = Streamability.getConsumingOperand(current);
            if (consuming == null) {
                throw new XPathException("Cannot invert " + current.toShortString() +
                                                 ": no consuming operand", "SXST0067", current.getLocation());
            }
            // Position of the consuming operand, found by identity among the operands. For
            // example, if it is the third operand, arg is 2.
            int arg = 0;
            for (Operand o : current.operands()) {
                if (o == consuming) {
                    break;
                }
                arg++;
            }
            PushAction action = new PushAction();
            action.expression = current;
            action.feedMaker = adjunct.getFeedMaker(arg);
            action.pushMethod = Expression.ITEM_FEED_METHOD;
            action.streamingChildSequence = arg;
            route.add(action);
            // Descend into the operand that reads the stream. The loop ends only by one of the
            // returns above or by the exception, and each return sets exactly one of selection and
            // watchMaker.
            current = consuming.getChildExpression();
        }
    }

    /**
     * Make a copy of this inversion, whose route can be extended without changing this one
     *
     * @return the copy
     */
    public Inversion copy() {
        // Each action is copied, so prepending to or changing the copy's route leaves this one
        // alone. Expressions, feed makers, selection and watch maker are shared.
        Inversion c = new Inversion();
        for (PushAction action : route) {
            c.route.add(action.copy());
        }
        c.selection = selection;
        c.watchMaker = watchMaker;
        return c;
    }

    /**
     * Add a push action at the output end of the route: the action receives the result of the
     * inverted expression and writes to the output
     *
     * @param action the action to be added
     */
    public void prepend(PushAction action) {
        // Index 0 is the output end. getWatch builds the feeds from index 0, so a prepended
        // action's feed is the one that writes to out.
        route.add(0, action);
    }

    /**
     * Instantiate the inversion: make the chain of feeds and the trigger that drives it
     *
     * @param watchManager the watch manager for the streamed document
     * @param out          the feed to which the result of the inverted expression is written
     * @param context      the dynamic context
     * @return the trigger, neither opened nor registered
     * @throws XPathException if a feed cannot be made
     */
    public Trigger getWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        ItemFeed feed = out;
        // Each feed is made to write to the one made before it. With route [A, B], the chain is
        // trigger -> B's feed -> A's feed -> out, and the last feed made is the one the trigger
        // drives.
        for (int i = 0; i < route.size(); i++) {
            PushAction action = route.get(i);
            feed = action.feedMaker.makeItemFeed(watchManager, feed, context);
            // An expression already set by the feed maker is kept; the action's expression only
            // fills the gap.
            if (feed.getExpression() == null) {
                feed.setExpression(action.expression);
            }
        }
        Trigger trigger;
        // A watch maker takes precedence; invertInto sets either it or selection, never both.
        if (watchMaker != null) {
            trigger = watchMaker.makeWatch(watchManager, feed, context);
        } else {
            trigger = new Trigger(selection, feed, context);
        }
        trigger.setPipelineConfiguration(watchManager.getPipelineConfiguration());
        return trigger;
    }
}
