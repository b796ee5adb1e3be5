/*
 * Handles current-merge-group() in streaming. Analysis reports it as grounded and motionless, with
 * the anchor as its streaming pattern. makeTransmissionFlow wraps the feed from makeItemFeed in a
 * Trigger on that anchor pattern. When the expression's posture is grounded, items are collected
 * by GroupingFeed and released at close; otherwise they pass straight to `out`.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class CurrentMergeGroupStreamer extends TransmissionAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return AnchorPattern.getInstance();
    }

    @Override
    public Trigger makeTransmissionFlow(WatchManager watchManager, Expression exp, ItemFeed out, XPathContext context)
            throws XPathException {

        // The trigger fires on the anchor, meaning the current streamed item.
        Pattern selection = AnchorPattern.getInstance();
        return new Trigger(selection, makeItemFeed(watchManager, out, context), context);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        if (Streamability.getPosture(getExpression()) == Posture.GROUNDED) {
            return new GroupingFeed(out, context);
        } else {
            // For any posture other than grounded, no buffering is added and the caller's feed is
            // used as is.
            return out;
        }
    }

    /**
     * Collects every incoming item and emits them all, in order, at close.
     */
    private class GroupingFeed extends ItemFeed {
        /**
         * Null until open runs, so open must come before any append; each open starts a fresh
         * empty list.
         */
        private List<Item> group;

        public GroupingFeed(ItemFeed out, XPathContext context) {
            super(out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            // Does not open the downstream feed; that happens only in close, after all items have
            // arrived.
            group = new ArrayList<Item>();
        }

        @Override
        public void append(Item item) throws XPathException {
            group.add(item);
        }

        @Override
        public void close() throws XPathException {
            // Example: after a, b, c are appended, the downstream feed sees open, a, b, c, close,
            // in that order.
            getResultFeed().open(getTerminator());
            for (Item item : group) {
                getNextOutputter().append(item);
            }
            getNextOutputter().close();

        }
    }

}
