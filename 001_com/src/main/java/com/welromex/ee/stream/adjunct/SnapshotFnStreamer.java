/*
 * Builds SnapshotFeed stages for a streamed system function call: both feed factories wrap the
 * downstream feed in a new SnapshotFeed. When the call's first argument can be turned into a
 * streaming pattern, the watch maker pairs that pattern with a SnapshotFeed inside a Trigger, so
 * matching nodes get snapshotted.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class SnapshotFnStreamer extends ComposingAdjunct implements FeedMaker {
    @Override
    public ItemFeed makeComposingAction(WatchManager watchManager, ItemFeed out, XPathContext context) {
        return new SnapshotFeed(watchManager, out, context);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        // The cast assumes the expression is a system function call, and only its first argument
        // is used as the selection.
        Expression select = ((SystemFunctionCall) getExpression()).getArg(0);
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        // A null pattern means the selection has no streaming-pattern equivalent.
        if (selection != null) {
            return (watchManager, out, context) -> {
                SnapshotFeed actor = new SnapshotFeed(watchManager, out, context);
                return new Trigger(selection, actor, context);
            };
        } else {
            // Null tells the caller that no watch can be built for this call.
            return null;
        }
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return new SnapshotFeed(watchManager, out, context);
    }
}
