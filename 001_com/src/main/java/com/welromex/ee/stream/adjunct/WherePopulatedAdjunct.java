package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.DelegatingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.WherePopulatedOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * The streamed adjunct for the xsl:where-populated instruction
 */
public class WherePopulatedAdjunct extends TransmissionAdjunct {


    public WherePopulatedAdjunct() {
    }

    /**
     * Make the item feed object for processing the expression in a push fashion.
     *
     * @param watchManager the currently registered watches
     * @param out          The ItemFeed to which the outputs are to be sent (these must be
     *                     delivered in the natural order for the expression).
     * @param context      The evaluation context
     *
     * @return An ItemFeed representing the xsl:where-populated instruction in a push pipeline.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        // Every event from the watch manager goes to the where-populated feed; the watch manager
        // itself is not needed here.
        return new WherePopulatedFeed(out, context);
    }

    /**
     * Wraps the downstream feed in a WherePopulatedOutputter, so the xsl:where-populated rule that
     * empty content is left out is applied to the streamed output.
     */
    private static class WherePopulatedFeed extends DelegatingFeed {

        WherePopulatedFeed(ItemFeed out, XPathContext context) {
            super(new WherePopulatedOutputter(out), context);
        }
    }

}
