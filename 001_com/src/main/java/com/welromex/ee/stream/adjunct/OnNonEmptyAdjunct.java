/*
 * Builds a feed that turns incoming items into events stored in the tentative-content buffer of
 * the downstream conditional-block feed, instead of writing them straight out. When this feed
 * closes, it asks that downstream feed to flush only if it is non-empty, and then closes it.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class OnNonEmptyAdjunct extends TransmissionAdjunct {
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        FeedToEventBuffer feedToEventBuffer = new FeedToEventBuffer(out, out, context) {

            @Override
            public void open(Terminator terminator) throws XPathException {
                super.open(terminator);
            }

            @Override
            public void close() throws XPathException {
                ((ConditionalBlockAdjunct.ConditionalBlockFeed) getNextOutputter()).flushIfNonEmpty();
                getNextOutputter().close();
            }
        };
        // The cast requires out to be a ConditionalBlockAdjunct.ConditionalBlockFeed; any other
        // feed type throws ClassCastException here.
        feedToEventBuffer.setBuffer(((ConditionalBlockAdjunct.ConditionalBlockFeed) out).getTentativeContent());
        return feedToEventBuffer;
    }
}
