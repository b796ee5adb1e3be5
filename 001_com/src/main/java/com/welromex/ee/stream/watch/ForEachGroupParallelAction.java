/*
 * Runs each group of a keyed grouping as its own pass over the same streamed input. For every
 * selected node or item, the key is computed in a private population context. It is then split
 * into either one composite key or one key per distinct value, and each key is looked up in, or
 * added to, the group map. Consuming bodies receive the node through per-group feeds, combined by
 * ForkingFeed when a node joins several groups; non-consuming bodies are evaluated once, when
 * their group is created. Group output from startSelectedParentNode is held in per-group buffers
 * that close() replays in group-creation order.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.adjunct.FeedToEventBuffer;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoCloseFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TeeOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CompositeAtomicKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * Action to apply when evaluating a for-each-group instruction that groups by key.
 * Each input item is dispatched to the feed of every group it belongs to; the output
 * of each group is buffered and replayed when the action is closed.
 */
public class ForEachGroupParallelAction extends ForEachAction {

    /**
     * Per-group state kept from the group's first member until close(): the body context holding
     * the group's ManualGroupIterator, the feed the body consumes from, and the buffer its output
     * is held in.
     */
    private static class GroupInfo {
        /** The watches captured while the group was created */
        public List<Watch> watchList;
        /**
         * Grouping scope opened for the most recent node that joined this group in
         * startSelectedParentNode; it is overwritten for each such node.
         */
        public WatchManager.GroupingScope scope;

        /**
         * Major context whose current iterator and current-group iterator are both the group's
         * ManualGroupIterator, so current-group() and the grouping key resolve to this group.
         */
        public XPathContext bodyContext;
        /** The feed to write content to */
        public ItemFeed feed;
        /** The outputter to store the saved content */
        public FeedToEventBuffer outputter;
    }

    /**
     * Groups keyed by collation-aware comparison key; two items join the same group when their
     * CompositeAtomicKey values are equal.
     */
    private final HashMap<CompositeAtomicKey, GroupInfo> groups = new HashMap<>();
    /**
     * Groups in creation order; close() walks this list rather than the hash map, so output
     * follows the order in which groups first appeared.
     */
    private final List<GroupInfo> groupList = new ArrayList<>();
    /**
     * Sequence number given to each new ManualGroupIterator, starting at 1 and incremented once
     * per group created.
     */
    private int groupSequence = 1;
    /**
     * Minor context used only to evaluate the grouping key; its ManualIterator focus is installed
     * in open(), so keys cannot be computed before open().
     */
    private final XPathContext populationContext;
    private final StringCollator collator;
    private final int implicitTimezone;
    /**
     * Feed, or fork of feeds, receiving the events of the selected node now open; it is non-null
     * between a consuming startSelectedParentNode and endSelectedParentNode, and getGroupingKey
     * uses that to detect nested selected nodes.
     */
    private ItemFeed currentItemFeed;
    /**
     * When true, the whole key sequence forms one composite key; otherwise each distinct key value
     * places the item in a separate group.
     */
    private final boolean compositeKeys;
    /**
     * Most recent node passed to startSelectedParentNode; the filter lambdas read this field at
     * match time, so they test against the current anchor rather than the group's first node.
     */
    private NodeInfo anchorNode;

    /**
     * Create an action to process the "for-each-group" expression.
     *
     * @param watchManager the manager of watches for the current transformation
     * @param expression   the for-each-group instruction to be evaluated
     * @param result       the feed to which output for this action should be sent
     * @param context      the XPath expression context at the point where the instruction appears
     **/
    public ForEachGroupParallelAction(WatchManager watchManager, ForEachGroup expression, ItemFeed result, XPathContext context) {
        super(watchManager, expression, result, context);
        // A separate minor context lets key evaluation move its own focus without disturbing the
        // outer context.
        populationContext = context.newMinorContext();
        collator = expression.getCollation();
        implicitTimezone = context.getImplicitTimezone();
        this.compositeKeys = expression.isComposite();
    }

    @Override
    public void open(Terminator t) throws XPathException {
        super.open(t);
        populationContext.setCurrentIterator(new ManualIterator());
    }

    /**
     * Sets the item as the population focus and advances the position, so position() in the key
     * counts the items seen so far, then atomizes the key expression. Adds one match key per value
     * to comparisonKey in the same order and returns the raw values; an empty key gives two empty
     * lists.
     */
    private AtomicArray getGroupingKey(Item node, List<AtomicMatchKey> comparisonKey) throws XPathException {
        // A still-open selected node means this item lies inside another selected item, which
        // cannot be grouped in a single pass.
        if (currentItemFeed != null) {
            throw new XPathException("xsl:for-each-group can't handle overlapping (crawling) nodes");
        }
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();

        Expression groupingKey = ((ForEachGroup) getExpression()).getGroupingKey();
        SequenceIterator iter = groupingKey.iterate(populationContext);
        AtomicArray key = new AtomicArray(iter);
        for (AtomicValue val : key) {
            // Match keys apply the instruction's collation and the implicit timezone, so, for
            // example, strings equal under the collation produce equal keys.
            comparisonKey.add(val.getXPathMatchKey(collator, implicitTimezone));
        }
        return key;
    }

    /**
     * Places a selected element in each of its groups and returns the receiver for its descendant
     * events, or null when no group consumes them.
     */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        List<AtomicMatchKey> comparisonKeyParts = new ArrayList<>();
        AtomicArray key = getGroupingKey(node, comparisonKeyParts);
        anchorNode = node;


        List<AtomicValue> distinctKeys = null;
        List<CompositeAtomicKey> separateKeys;
        // Example: key values (a, b, a) give two single-value group keys, a and b, and
        // distinctKeys holds the first atomic value for each; with composite keys the same values
        // form one key (a, b, a).
        if (compositeKeys) {
            separateKeys = new ArrayList<>(1);
            separateKeys.add(new CompositeAtomicKey(comparisonKeyParts));
        } else {
            separateKeys = new ArrayList<>(comparisonKeyParts.size());
            distinctKeys = new ArrayList<>();
            Set<AtomicMatchKey> duplicates = new HashSet<>();

            int kk=0;
            for (AtomicMatchKey oneKey : comparisonKeyParts) {
                if (duplicates.add(oneKey)) {
                    List<AtomicMatchKey> singleKey = new ArrayList<>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(new CompositeAtomicKey(singleKey));
                    // kk tracks the position in the full key, so the original atomic value, not
                    // its match key, is kept as the group's current grouping key.
                    distinctKeys.add(key.itemAt(kk));
                }
                ++kk;
            }
        }

        Receiver result = null;

        List<ItemFeed> groupFeeds = new ArrayList<>();
        int k = 0;

        for (CompositeAtomicKey groupingKey : separateKeys) {
            // k advances only in the non-composite case, which keeps it aligned with distinctKeys.
            AtomicSequence actualKey = compositeKeys ? key : distinctKeys.get(k++);

            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;

            // Watches created while this group's body is set up are captured in this scope, and a
            // new group later stores them as its watchList.
            WatchManager.GroupingScope scope = getWatchManager().startGroupingScope();
            getWatchManager().startCapturingGroupingWatches(scope);

            if (newGroup) {
                gp = makeNewGroup(node, groupingKey, actualKey);
            } else {
                ((ManualGroupIterator) gp.bodyContext.getCurrentGroupIterator()).appendToCurrentGroup(node);
            }

            gp.scope = scope;

            if (isActionConsuming()) {
                if (newGroup) {
                    ItemFeed toOutputter = gp.outputter;
                    // The body writes into the group's buffer rather than to the result, so each
                    // group's output stays together until close() replays it.
                    ItemFeed thisFeed = new NoOpenOrCloseFeed(toOutputter, gp.bodyContext);
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);

                    Pattern pattern = watch.getSelection();
                    ItemFeed actionFeed = watch.getAction();
                    // An anchor pattern means the body consumes the group node itself, so the
                    // action feed is used directly; any other pattern is wrapped in a filter that
                    // passes only items matching beneath the current anchor node.
                    if (pattern instanceof AnchorPattern) {
                        gp.feed = actionFeed;
                        gp.feed.open(getTerminator());
                    } else {
                        FilteringFeed.Filter filter = new FilteringFeed.FilterLambda((item, position) -> {
                            if (pattern.matchesBeneathAnchor((NodeInfo) item, anchorNode, bodyContext)) {
                                return FilteringFeed.FilterResult.MATCHES;
                            } else {
                                return FilteringFeed.FilterResult.SKIP;
                            }
                        });

                        gp.feed = new FilteringFeed(watchManager, actionFeed, getContext(), filter);
                        // For an ancestor-qualified pattern, the watch is also registered with the
                        // watch manager, and the filtered feed is wrapped in NoCloseFeed.
                        if (pattern instanceof AncestorQualifiedPattern) {
                            getWatchManager().addWatch(watch, true);
                            gp.feed = new NoCloseFeed(gp.feed, getContext());
                        }
                    }
                } else {
                    // Give the watches for this group a new anchor node.

                    if (gp.watchList != null) {
                        // An existing group's captured watches are re-anchored at this node, so
                        // their patterns are matched beneath it.
                        for (Watch w : gp.watchList) {
                            w.setAnchorNode(node);
                        }
                    }
                }

                // Every consuming group, whether new or existing, receives this node's content
                // through its feed.
                groupFeeds.add(gp.feed);

            } else {
                if (newGroup) {
                    // Non-consuming body: it is evaluated once, when the group is first created,
                    // directly into the group's buffer.
                    Expression action = ((ForEachGroup) getExpression()).getActionExpression();

                    FeedToEventBuffer out = gp.outputter;
                    action.process(out, gp.bodyContext);
                }
            }

            if (newGroup) {
                // Only a new group records its watch list, taken from the scope in which its
                // watches were created.
                gp.watchList = gp.scope.watches;
            }
            getWatchManager().stopCapturingGroupingWatches(scope);
        }

        // No feeds means the action is non-consuming, or the node has an empty (non-composite)
        // grouping key. The result stays null and currentItemFeed is not set.
        if (!groupFeeds.isEmpty()) {
            // A node in one group feeds that group directly; a node in several groups is forked,
            // so every group sees the same events.
            if (groupFeeds.size() == 1) {
                currentItemFeed = groupFeeds.get(0);
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            } else {
                currentItemFeed = new ForkingFeed(groupFeeds, getResultFeed(), getContext());
                result = currentItemFeed.startSelectedParentNode(node, locationId);
            }
        }

        return result;
    }

    /**
     * Creates a group seeded with its first member: an event buffer on the next outputter, a fresh
     * major thread context derived from this action's context, and a ManualGroupIterator that
     * carries the original key value. The group is registered in both the map and the
     * creation-order list.
     */
    private GroupInfo makeNewGroup(Item node, CompositeAtomicKey comparisonKey, AtomicSequence key) {
        GroupInfo gp = new GroupInfo();
        gp.outputter = new FeedToEventBuffer(getNextOutputter(), this, getContext());
        gp.outputter.setPipelineConfiguration(getPipelineConfiguration());
        // getContext() must be a minor context for this cast to succeed.
        XPathContextMajor bodyContext = XPathContextMajor.newThreadContext((XPathContextMinor) getContext());

        ManualGroupIterator mgi = new ManualGroupIterator(node, groupSequence++);
        mgi.setCurrentGroupingKey(key);
        mgi.startNewCurrentGroup(node);
        bodyContext.setCurrentIterator(mgi);
        bodyContext.setCurrentGroupIterator(mgi);
        gp.bodyContext = bodyContext;

        groups.put(comparisonKey, gp);
        groupList.add(gp);
        return gp;
    }

    /**
     * Groups an item that arrives without a subtree of events; key splitting works as in
     * startSelectedParentNode, but output goes to the result feed rather than to a group buffer.
     */
    @Override
    public void append(Item node) throws XPathException {
        List<AtomicMatchKey> comparisonKeyParts = new ArrayList<>();
        AtomicArray key = getGroupingKey(node, comparisonKeyParts);

        List<AtomicValue> distinctKeys = null;
        List<CompositeAtomicKey> separateKeys;
        if (compositeKeys) {
            separateKeys = new ArrayList<>(1);
            separateKeys.add(new CompositeAtomicKey(comparisonKeyParts));
        } else {
            separateKeys = new ArrayList<>(comparisonKeyParts.size());
            distinctKeys = new ArrayList<>();
            Set<AtomicMatchKey> duplicates = new HashSet<>();
            int kk=0;
            for (AtomicMatchKey oneKey : comparisonKeyParts) {
                if (duplicates.add(oneKey)) {
                    List<AtomicMatchKey> singleKey = new ArrayList<>(1);
                    singleKey.add(oneKey);
                    separateKeys.add(new CompositeAtomicKey(singleKey));
                    distinctKeys.add(key.itemAt(kk));
                }
                ++kk;
            }
        }

        int k=0;
        for (CompositeAtomicKey groupingKey : separateKeys) {

            AtomicSequence actualKey = compositeKeys ? key : distinctKeys.get(k++);

            GroupInfo gp = groups.get(groupingKey);
            boolean newGroup = gp == null;

            if (newGroup) {
                gp = makeNewGroup(node, groupingKey, actualKey);
            }

            if (isActionConsuming()) {
                if (newGroup) {
                    ItemFeed thisFeed = new NoOpenOrCloseFeed(getResultFeed(), getBodyContext());
                    Trigger watch = getInversion().getWatch(getWatchManager(), thisFeed, gp.bodyContext);
                    gp.feed = watch.getAction();
                    // The feed is opened once, when the group is created; every later item for the
                    // group is appended to it.
                    gp.feed.open(getTerminator());
                }
                gp.feed.append(node);
            } else {
                if (newGroup) {
                    Expression action = ((ForEachGroup) getExpression()).getActionExpression();

                    // Non-consuming body evaluated once per new group, with its items pushed
                    // straight to the result feed.
                    SequenceTool.supply(action.iterate(gp.bodyContext), item -> getResultFeed().append(item));
                }
            }
        }
    }

    /**
     * Ends the open node in its feed or fork and clears currentItemFeed, so the next selected node
     * passes the nesting check in getGroupingKey.
     */
    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (isActionConsuming()) {
            if (currentItemFeed != null) {
                currentItemFeed.endSelectedParentNode(locationId);
            }
            currentItemFeed = null;
        }
    }

    /**
     * Finishes the groups in creation order: closes each group's captured watches and its feed,
     * then replays the group's buffer to the next outputter. Closing first means any output
     * written on close is already buffered when it is replayed.
     */
    @Override
    public void close() throws XPathException {
        for (GroupInfo gp : groupList) {
            if (gp.watchList != null) {
                for (Watch w : gp.watchList) {
                    w.close();
                }
            }

            if (gp.feed != null) {
                gp.feed.close();
            }
            FeedToEventBuffer out = gp.outputter;
            out.replay(getNextOutputter());
        }
        super.close();
    }

    /**
     * Feed that forwards each call to every prong in list order; it is used when one node belongs
     * to several groups.
     */
    private static class ForkingFeed extends ItemFeed {
        private final List<ItemFeed> prongs;

        public ForkingFeed(List<ItemFeed> prongs, ItemFeed result, XPathContext context) {
            super(result, context);
            this.prongs = prongs;
        }

        @Override
        public void close() throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.close();
            }
        }

        @Override
        public PipelineConfiguration getPipelineConfiguration() {
            return null;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.open(terminator);
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Non-null receivers are chained pairwise with TeeOutputter and null ones are skipped;
            // for example, r1, null, r3 gives Tee(r1, r3), and all null gives null.
            Receiver result = null;
            for (ItemFeed prong : prongs) {
                Receiver r = prong.startSelectedParentNode(node, locationId);
                if (r != null)
                    result = result == null ? r : new TeeOutputter(result, r);
            }
            return result;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.endSelectedParentNode(locationId);
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            for (ItemFeed prong : prongs) {
                prong.append(item);
            }
        }
    }
}
