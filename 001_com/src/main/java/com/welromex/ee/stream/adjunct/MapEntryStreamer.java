package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Streaming adjunct for a map entry call: the streamed value argument is collected and
 * combined with the key into a single-entry map.
 */

public class MapEntryStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Get the FeedMaker associated with an operand   @param arg the 0-based operand number, counting both positional
     * and non-positional operands. It is the caller's responsibility to save the returned FeedMaker so it can
     * be reused each time the operand needs to be evaluated.
     *
     * @return the desired FeedMaker.
     */
    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only operand 1, the entry value, is streamed into this adjunct; operand 0, the key, uses
        // the default feed maker and is evaluated in close.
        return (arg == 1 ? this : getDefaultFeedMaker(arg));
    }

    /**
     * Create a ItemFeed, which will create a watch on its inner content, or "adopt" a watch if it is able.
     *
     * @param watchManager the watch manager that takes care of fraught adopters or cross-threading
     * @param out          the next feed in the pipeline
     * @param context      (supplied for convenience)
     * @return the newly created feed, looking expectantly at the watch manager
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new MapEntryFeed(getExpression(), out, context);
    }

    private class MapEntryFeed extends ItemFeed {

        List<Item> value;

        public MapEntryFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // A new list on each open, so every evaluation starts with no collected items.
            value = new ArrayList<>();
        }

        @Override
        public void append(Item item) throws XPathException {
            value.add(item);
        }

        @Override
        public void close() throws XPathException {
            // The key is evaluated only after the whole value has been collected.
            AtomicValue key = (AtomicValue) ((SystemFunctionCall)getExpression()).getArg(0).evaluateItem(getContext());
            // If no items arrived, the map entry's value is the empty sequence.
            GroundedValue seq = SequenceExtent.makeSequenceExtent(value);
            HashTrieMap map = HashTrieMap.singleton(key, seq);
            getNextOutputter().append(map);
            // The single-entry map is the whole output of this feed, so the next outputter is
            // closed here rather than through super.close.
            getNextOutputter().close();
        }
    }
}
