package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.FeedMakerDelegate;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;

/**
 * Transmission adjunct for a let expression: the binding is evaluated in full when the feed opens,
 * and the action is then streamed with the variable already set.
 */
public class LetExpressionAdjunctB extends TransmissionAdjunct {

    /**
     * Get a WatchMaker that can be used to construct a watch on this adjunct
     *
     * @param forGrouping Set to true if we are trying to achieve grouped transmission, else false.
     * @return a WatchMaker
     * @throws XPathException if an error occurs
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The expression inverted here is the action, not the binding sequence.
        Expression select = ((LetExpression)getExpression()).getAction();
        final Inversion inversion = Inversion.invertExpression(select, forGrouping);
        Inversion route = inversion.copy();
        Inversion.PushAction letAction = new Inversion.PushAction();
        // Feeds for the let action are made by this adjunct's makeItemFeed.
        letAction.feedMaker = new FeedMakerDelegate(this::makeItemFeed);
        letAction.pushMethod = Expression.ITEM_FEED_METHOD;
        letAction.streamingChildSequence = 0;
        route.prepend(letAction);
        return CSharp.methodRef((WatchMaker) route::getWatch);
    }

    /**
     * Create a ItemFeed, which will create a watch on its inner content, or "adopt" a watch if it is able.
     *
     * @param watchManager the watch manager that takes care of fraught adopters or cross-threading
     * @param out          the next feed in the pipeline
     * @param context      (supplied for convenience)
     * @return the newly created feed, looking expectantly at the watch manager
     * @throws XPathException if an error occurs creating the feed
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            // The variable is set in this captured context, the one the feed was created with.
            private final XPathContext context = getContext();

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
                try {
                    // The binding is evaluated before any streamed event arrives, so the variable
                    // is set while the action's events pass through. A failure is reported through
                    // dynamicError instead of being thrown; after that, hasFailed() stops all
                    // forwarding.
                    Sequence value = ((LetExpression)getExpression()).eval(context);
                    context.setLocalVariable(((LetExpression)getExpression()).getLocalSlotNumber(), value);
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // After a failure no events are forwarded and null is returned as the receiver.
                if (!hasFailed()) {
                    return getResultFeed().startSelectedParentNode(node, locationId);
                }
                return null;
            }

            @Override
            public void append(Item item) throws XPathException {
                if (!hasFailed()) {
                    getNextOutputter().append(item);
                }
            }

            @Override
            public void endSelectedParentNode(Location locationId) throws XPathException {
                if (!hasFailed()) {
                    getResultFeed().endSelectedParentNode(locationId);
                }
            }
        };
    }
}
