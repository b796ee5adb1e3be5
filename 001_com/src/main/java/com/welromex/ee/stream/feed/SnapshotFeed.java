/*
 * Copies each absorbed item into an immutable tree. A grounded item goes straight through
 * SnapshotFn.snapshotSingle. For a streamed parent node, makePendingItem builds a
 * PendingSnapshotAction that opens copies of the node's ancestors in a builder and marks the next
 * node. Its gatherer then receives the node's events, and deliver() closes the ancestors and
 * returns the marked copy. Accumulator values are copied by default; feeds built by getWatch turn
 * this off.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.event.BuilderMonitor;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * A SnapshotFeed takes a subtree and creates an immutable copy, including its ancestors.
 */

public class SnapshotFeed extends AbsorptionFeed {

    private final WatchManager watchManager;
    private boolean copyAccumulators;

    public static Trigger getWatch(ItemFeed result, Pattern selection, WatchManager wm, XPathContext context) {
        SnapshotFeed action = new SnapshotFeed(wm, result, context);
        // With this false, getGatherer hands out the bare monitor instead of wrapping it in an
        // AccumulatorCopier.
        action.copyAccumulators = false; // accumulator values are not copied for this watch
        Trigger watch = new Trigger(selection, action, context);
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    public SnapshotFeed(WatchManager watchManager, ItemFeed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
        copyAccumulators = true;
    }

    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) throws XPathException {
        return new PendingSnapshotAction(this, sequenceNr, node);
    }

    @Override
    protected Sequence processGroundedItem(Item item) {
        return SnapshotFn.snapshotSingle(item);
    }


    private static class PendingSnapshotAction extends PendingItem {

        public int sequence;
        public BuilderMonitor monitor;
        public List<NodeInfo> ancestorList;

        private final SnapshotFeed feed;

        public PendingSnapshotAction(SnapshotFeed feed, int sequence, FleetingParentNode node) throws XPathException {
            super(sequence);
            this.feed = feed;
            this.sequence = sequence;
            // The ancestor list is built once and reused: openAncestors starts the copied
            // ancestors from it, and deliver() later closes the same list in the matching order.
            ancestorList = SnapshotFn.makeAncestorList(node);
            monitor = SnapshotFn.openAncestors(node, ancestorList, feed.getContext());
            // Marking here makes the monitor record the next node started, the copy of this node,
            // so getMarkedNode can return it after gathering.
            monitor.markNextNode(node.getNodeKind());
        }

        @Override
        public Receiver getGatherer() throws XPathException {
            // The cast relies on openAncestors having set up a TinyBuilder behind the monitor.
            TinyBuilder builder = (TinyBuilder)monitor.getNextReceiver();
            if (feed.copyAccumulators) {
                // Optionally wrap the BuilderMonitor within an AccumulatorCopier
               return new CopyOfFeed.AccumulatorCopier(feed.watchManager, monitor, builder);
            } else {
                return monitor;
            }
        }

        @Override
        public Sequence deliver() throws XPathException {
            // The ancestor copies must be closed before the marked node is read, so its tree is
            // complete.
            SnapshotFn.closeAncestors(ancestorList, monitor);
            return monitor.getMarkedNode();
        }

        /**
         * There is no buffer to clear, unlike the string-gathering pending items.
         */
        @Override
        public void rollback() {
            // nothing to do
        }

    }

}
