/*
 * Streams the construction of a new map. When the argument is a Block of map-entry calls,
 * computeStreamability combines the entries' streamability and getWatchMaker returns a Trigger
 * around a NewMapForkingFeed. That feed evaluates non-consuming entries directly when it opens and
 * registers a watch for each consuming entry; the watch's SingleProngFeed adds entries into the
 * forking feed's map. Any other argument goes through makeItemFeed to a NewMapSimpleFeed, which
 * merges each incoming map item. Both paths reject duplicate keys with XTDE3365 and emit the
 * finished map once, on close. The forking feed reads actionInversions, so getWatchMaker must have
 * run before it opens.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Class to stream an instruction that creates a new map.
 */
public class NewMapStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Holds one inversion per block child, indexed like getChildren(), with null for non-consuming
     * children. It is built on the first getWatchMaker call and reused after that, so the
     * forGrouping value of that first call applies to later calls too.
     */
    private Inversion[] actionInversions;

    public NewMapStreamer() {}

    /**
     * Compute the streamability of the new map. When the argument of the map constructor is a block of
     * map entries, the streamability is computed from the individual entries.
     *
     * @param contextItemType static info about the context item
     * @param reasons         If streaming is not possible, this list may be populated with messages explaining why.
     * @return an object encapsulating the streaming decisions
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextItemType, List<String> reasons) {
        SystemFunctionCall exp = (SystemFunctionCall)getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            // An argument that is not a Block gets the general streamability rules, not this
            // per-entry analysis.
            return super.computeStreamability(contextItemType, reasons);
        }
        Operand[] children = ((Block)block).getOperanda();
        if (children.length == 0) {
            // An empty block produces an empty map without reading any input.
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        Sweep sweep = Sweep.MOTIONLESS;
        for (Operand o : children) {
            Expression e = o.getChildExpression();
            if (!e.isCallOn(MapFunctionSet.MapEntry.class)) {
                // A single child that is not a map-entry call makes the whole block fall back to
                // the general rules.
                return super.computeStreamability(contextItemType, reasons);
            }
            PostureAndSweep operandPS = Streamability.getStreamability(e, contextItemType, reasons);
            // One roaming or free-ranging entry makes the whole constructor roaming and
            // free-ranging; this result is also recorded on the block.
            if (operandPS.getPosture() == Posture.ROAMING ||
                    operandPS.getSweep() == Sweep.FREE_RANGING) {
                Streamability.setPostureAndSweep(block, PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else {
                // Otherwise the block's sweep becomes the wider of the sweep so far and this
                // entry's sweep. It starts from motionless.
                sweep = Streamability.wider(sweep, operandPS.getSweep());
            }
        }
        // The result is always grounded, because the map is a newly built value; only the sweep
        // depends on the entries.
        PostureAndSweep resultPS = new PostureAndSweep(Posture.GROUNDED, sweep);
        Streamability.setPostureAndSweep(block, resultPS);
        return resultPS;
    }

    /**
     * Assumes the argument is a Block; the callers reach this only after that check has passed.
     */
    private Operand[] getChildren() {
        SystemFunctionCall exp = (SystemFunctionCall) getExpression();
        Expression arg = exp.getArg(0);
        return ((Block)arg).getOperanda();
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        SystemFunctionCall exp = (SystemFunctionCall)getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            return super.getWatchMaker(forGrouping);
        }

        Operand[] actions = getChildren();
        if (actionInversions == null) {
            actionInversions = new Inversion[actions.length];
            for (int i = 0; i < actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                // Only consuming entries need an inversion. The others are evaluated directly in
                // NewMapForkingFeed.open.
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(action, forGrouping);
                } else {
                    actionInversions[i] = null;
                }
            }
        }

        // Each use of the returned maker builds a new forking feed and wraps it in a Trigger on
        // the anchor pattern.
        return (watchManager, out, context) -> new Trigger(
                AnchorPattern.getInstance(),
                new NewMapForkingFeed(getExpression(), this, out, context, watchManager),
                context);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Used when the argument is not handled by the Block path: the items of the argument
        // arrive as whole maps and are merged.
        return new NewMapSimpleFeed(getExpression(), out, context);
    }

    /**
     * Feed that builds the map from a block of map entries, evaluating consuming entries
     * through watches and the others directly.
     */

    private static class NewMapForkingFeed extends ItemFeed {

        private final NewMapStreamer streamer;
        private final WatchManager watchManager;
        /**
         * An immutable map: addEntry returns a new map, so every update reassigns this field.
         */
        private MapItem resultMap;

        NewMapForkingFeed(Expression exp, NewMapStreamer streamer, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.streamer = streamer;
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Cleared on each open, so entries from a previous run are not carried over.
            resultMap = new HashTrieMap();

            Operand[] actions = streamer.getChildren();
            for (int i = 0; i < actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                    // The prong writes into this feed's map instead of sending items downstream.
                    ItemFeed feed = new SingleProngFeed(getExpression(), getResultFeed(), getContext(), this);
                    watchManager.addWatch(streamer.actionInversions[i].getWatch(watchManager, feed, getContext()), true);
                } else {
                    // A non-consuming entry is evaluated at once against the current context, and
                    // its pairs are merged with the same duplicate-key check that the prongs use.
                    MapItem sm = (MapItem) action.evaluateItem(getContext());
                    for (KeyValuePair pair : sm.keyValuePairs()) {
                        if (resultMap.get(pair.key) != null) {
                            XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                            dynamicError(err);
                        } else {
                            resultMap = resultMap.addEntry(pair.key, pair.value);
                        }
                    }
                }
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Returning null supplies no receiver for selected parent nodes; entries reach this
            // feed only through its prongs.
            return null;
        }

        @Override
        public void append(Item item) throws XPathException {
            // No items reach this feed directly; all contributions arrive through the direct
            // evaluation in open or through SingleProngFeed.
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws XPathException {
            // A failed feed sends nothing downstream. The map is released in either case.
            if (!hasFailed()) {
                Outputter out = getNextOutputter();
                out.append(resultMap);
                out.close();
            }
            resultMap = null;
        }

        /**
         * Test if a given value is present as a key in the new map
         */
        public boolean containsKey(AtomicValue key) {
            // A key counts as present when the lookup gives a non-null value.
            return resultMap.get(key) != null;
        }

        /**
         * Add an entry to the result map, assuming that it is not already present
         */
        public void addEntry(AtomicValue key, GroundedValue value) {
            // The caller must check containsKey first; this method does no duplicate check of its
            // own.
            resultMap = resultMap.addEntry(key, value);
        }

    }

    /**
     * Handler for a data item (or sequence-valued expression) contributing to the construction of a map.
     */
    private static class SingleProngFeed extends ItemFeed {

        /**
         * Owner of the shared map; this prong has no map of its own.
         */
        private final NewMapForkingFeed forkingFeed;

        public SingleProngFeed(Expression expression, ItemFeed out, XPathContext context, NewMapForkingFeed forkingFeed) {
            super(expression, out, context);
            this.forkingFeed = forkingFeed;
        }

        /**
         * open and close do nothing, because the forking feed produces the output and closes it
         * once.
         */
        @Override
        public void open(Terminator terminator) {
            // no action
        }

        @Override
        public void append(Item item) throws XPathException {
            // Each item is the map built by one map-entry expression; its pairs are added one at a
            // time, and each pair is checked against everything added so far.
            for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                if (forkingFeed.containsKey(pair.key)) {
                    XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                    dynamicError(err);
                } else {
                    forkingFeed.addEntry(pair.key, pair.value);
                }
            }
        }

        @Override
        public void close() {
            // no action
        }

        @Override
        public void setHasFailed() {
            // Failure is recorded on the forking feed, so its close sends nothing.
            forkingFeed.setHasFailed();
        }

    }


    /**
     * Feed that builds the map by combining the maps supplied as items.
     */

    private static class NewMapSimpleFeed extends ItemFeed {

        HashTrieMap resultMap;

        NewMapSimpleFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap();
        }


        @Override
        public void append(Item item) throws XPathException {

            if (item instanceof MapItem) {
                for (KeyValuePair pair : ((MapItem)item).keyValuePairs()) {
                    // initialPut updates the map in place and returns true when the key was
                    // already there. For example, merging map{'a':1} and then map{'a':2} raises
                    // XTDE3365 on the second map.
                    boolean existing = resultMap.initialPut(pair.key, pair.value);
                    if (existing) {
                        XPathException err = new XPathException(
                                "Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                        dynamicError(err);
                    }
                }
            } else {
                // Any item that is not a map is an XPTY0004 type error, and its contents are not
                // merged.
                XPathException err = new XPathException(
                        "Argument to map constructor contains an item that is not a map", "XPTY0004");
                err.setIsTypeError(true);
                dynamicError(err);
            }
        }

        @Override
        public void close() throws XPathException{
            // Emits the merged map only when no error was raised, then closes the downstream feed.
            if (!hasFailed()) {
                Outputter out = getNextOutputter();
                out.append(resultMap);
                out.close();
            }
            resultMap = null;
        }
    }
}
