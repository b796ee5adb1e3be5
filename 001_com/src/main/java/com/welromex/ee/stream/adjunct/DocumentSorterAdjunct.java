package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.z.IntHashMap;

/**
 * An adjunct for handling document-sorting in streaming mode
 */
public class DocumentSorterAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Compute the streamability of the expression
     *
     * @param contextInfo information about the context item
     * @param reasons     if supplied, and if the expression is not streamable, the method may add to this list
     *                    a reason or reasons why the expression cannot be streamed
     * @return the computed streamability of the expression in this context
     */
    @Override
    public PostureAndSweep computeStreamability(
            ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A crawling, consuming base is accepted only as a scanning expression whose pattern is
        // motionless. Other postures pass through unchanged, except roaming, which needs a real
        // sort and is rejected.
        DocumentSorter exp = (DocumentSorter)getExpression();
        Expression base = exp.getBaseExpression();
        PostureAndSweep ps = Streamability.getStreamability(base, contextInfo, reasons);
        if (ps.getSweep() == Sweep.CONSUMING && ps.getPosture() == Posture.CRAWLING) {
            // This is the (free-ranging) consumption of a set of elements selected by a pattern
            // We treat that specially, because it will trigger early execution for the sake of
            // a scanning expression. Mark the base expression as an expression to which this
            // applies, and return the PAS
            Pattern p = toStreamingPattern(getConfiguration());
            if (p == null) {
                if (reasons != null) {
                    reasons.add(needsSorting());
                    reasons.add("The expression " + base +
                            " cannot be used as a scanning expression, because it is not valid as a pattern");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else if (p.isMotionless()) {
                // The mark is read by getWatchMaker, so this method must run before the watch is
                // made.
                base.setExtraProperty("scanningPattern", p);
                return ps;   // just return the PAS from the base expression
            } else {
                if (reasons != null) {
                    reasons.add(needsSorting());
                    reasons.add("The expression " + exp.getBaseExpression() +
                            " cannot be used as a scanning expression, because as a pattern, it is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        // Any motionless sweep, or a grounded, climbing, striding or crawling posture, is accepted
        // as it is; only roaming falls through.
        if (ps.getSweep() == Sweep.MOTIONLESS ||
                ps.getPosture() == Posture.GROUNDED ||
                ps.getPosture() == Posture.CLIMBING ||
                ps.getPosture() == Posture.STRIDING ||
                ps.getPosture() == Posture.CRAWLING) {
            return ps;   // just return the posture and sweep of the operand
        }
        // Otherwise the expression is roaming and free-ranging
        if (reasons != null) {
            reasons.add("Expression " + exp.getBaseExpression().toShortString() +
                    " requires sorting nodes into document order");
        }
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    private String needsSorting() {
        DocumentSorter exp = (DocumentSorter)getExpression();
        return "Expression " + exp.getBaseExpression().toShortString() +
                " requires sorting nodes into document order";
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        DocumentSorter exp = (DocumentSorter)getExpression();
        return Streamability.toStreamingPattern(exp.getBaseExpression(), config);
    }

    /**
     * Make a watch
     *
     * @return a WatchMaker for the base expression if it is a scanning expression, otherwise null
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        DocumentSorter exp = (DocumentSorter)getExpression();
        Expression base = exp.getBaseExpression();
        // The property is set only by computeStreamability, for a motionless scanning pattern.
        if (base.getExtraProperty("scanningPattern") != null) {
            // this is a scanning expression. Make the watch for the base expression
            return StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), base).getWatchMaker(false);
        }
        return null;
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        DocumentSorter exp = (DocumentSorter)getExpression();
        Expression base = exp.getBaseExpression();
        // A striding base may mix streamed and grounded items, so it needs MixedPostureSorter.
        if (Streamability.getPosture(base) == Posture.STRIDING) {
            return new MixedPostureSorter(out, context);
        } else {
            return new AncestorArrangingFeed(out, context);
        }
    }

    /**
     * If the argument is the context item, return a FeedMaker that avoids the need to inject an ItemFeed into
     * the pipeline. Otherwise, return super.getFeedMaker(arg)
     */

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        return arg == 0 ? this : super.getFeedMaker(arg);
    }

    /**
     * An ItemFeed to do a cheap in-memory sort of a selection of nodes in a streaming input.
     * Each node that is an ancestor-or-self of the previously stacked node is pushed onto a stack;
     * any other node causes the stack to be flushed, outermost node first. A node is not output
     * again if it is the node most recently output at the same depth.
     */

    private static class AncestorArrangingFeed extends ItemFeed {

        /**
         * Keyed by depth, where the root is 0. It suppresses re-output of the node last output at
         * that depth.
         */
        public IntHashMap<NodeInfo> mostRecentAtDepth = new IntHashMap<>();
        public Stack<NodeInfo> stack = new Stack<>();

        public AncestorArrangingFeed(ItemFeed out, XPathContext context) {
            super(out, context);
        }

        @Override
        public void append(Item item) throws XPathException {
            NodeInfo node = (NodeInfo)item;
            // For example, the input c, b, a, where a is the parent of b and b the parent of c,
            // stacks c, b, a. Flushing then pops a, b, c, which is document order.
            if (!stack.isEmpty() && Navigator.isAncestorOrSelf(node, stack.peek())) {
                // the node is an ancestor-or-self of the previous one: stack it
                stack.push(node);
            } else {
                flush();
                stack = new Stack<>();
                stack.push(node);
            }
        }

        @Override
        public void close() throws XPathException {
            flush();
            super.close();
        }

        private void flush() throws XPathException {
            Outputter out = getNextOutputter();
            while (!stack.isEmpty()) {
                NodeInfo n = stack.pop();
                int depth = depthOfNode(n);
                NodeInfo prev = mostRecentAtDepth.get(depth);
                // Equality test: only the same node as the one last output at this depth is skipped.
                if (prev != null && prev.equals(n)) {
                    continue;
                }
                out.append(n);
                mostRecentAtDepth.put(depth, n);
            }

        }

        /**
         * Counts parent steps, so a parentless node has depth 0 and its children depth 1.
         */
        private int depthOfNode(NodeInfo n) {
            int depth = 0;
            while ((n = n.getParent()) != null) {
                depth++;
            }
            return depth;
        }
    }

    /**
     * An ItemFeed to sort a mixed sequence of items whose posture is striding.
     * Streamed nodes are passed straight through; grounded items are collected in a list,
     * which is sorted into document order and output when the feed is closed.
     */

    private static class MixedPostureSorter extends ItemFeed {

        public List<Item> groundedItems = new ArrayList<>();

        public MixedPostureSorter(ItemFeed out, XPathContext context) {
            super(out, context);
        }

        /**
         * Selected parent node events are forwarded unchanged to the result feed.
         */
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        /**
         * Process an item
         *
         * @param item the item to be appended to the sequence
         */

        @Override
        public void append(Item item) throws XPathException {
            // Streamed nodes are output immediately; grounded items are buffered until close.
            if (item instanceof FleetingNode) {
                getNextOutputter().append(item);
            } else {
                groundedItems.add(item);
            }
        }


        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResultFeed().endSelectedParentNode(locationId);
        }

        @Override
        public void close() throws XPathException {
            // Grounded items are output after all streamed items, sorted with the global order
            // comparer so that nodes from different trees can be ordered.
            SequenceIterator grounded = new ListIterator.Of<>(groundedItems);
            SequenceIterator sorted = new DocumentOrderIterator(grounded, GlobalOrderComparer.getInstance());
            Outputter out = getNextOutputter();
            SequenceTool.supply(sorted, out::append);
            super.close();
        }
    }

}
