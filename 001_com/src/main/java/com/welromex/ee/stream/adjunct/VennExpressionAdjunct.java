/*
 * Runs XPath union, intersect and except expressions, and their pattern forms, in streaming mode.
 * computeStreamability merges the two operands' posture and sweep, and toStreamingPattern builds a
 * union, except or intersect pattern when each operand converts. When both operands consume the
 * stream, each operand's inversion gets a watch whose LabellingFeed tags events 0 (lhs) or 1 (rhs)
 * and passes them to one shared combining feed. That feed merges the two document-ordered streams,
 * buffers nodes it cannot yet decide on, and settles them at close. When only one operand
 * consumes, the other is evaluated in memory and either merged or used with a filtering feed. The
 * inversions are cached on the adjunct and must be built by getWatchMaker or makeItemFeed before
 * VennTwoWayFeed.open reads them.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoCloseFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.AbstractWatch;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.DifferenceIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntersectionIterator;
import net.sf.saxon.expr.UnionEnumeration;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.expr.sort.LocalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.ExceptPattern;
import net.sf.saxon.pattern.IntersectPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.PrependSequenceIterator;
import net.sf.saxon.type.UType;

/**
 * Adjunct object for the VennExpression, which covers the Except, Union, and Intersect expressions, including
 * the pattern equivalent.
 */
public class VennExpressionAdjunct extends TransmissionAdjunct {

    // The lhs and rhs inversions, needed when both operands are consuming.
    // In the combining feed, label 0 means lhs while label 1 means rhs.
    private Inversion lhsInversion;
    /**
     * Always assigned together with lhsInversion, so a null lhsInversion means neither is built
     * yet; once built, both are reused by every later feed from this adjunct.
     */
    private Inversion rhsInversion;

    public VennExpressionAdjunct() {
    }

    /**
     * Provide the streaming pattern equivalent of a grounded expression if this is possible. If not
     * possible, return null (the default implementation, which does not use patterns).
     *
     * @param config the Saxon configuration
     * @return The pattern on success, or null if the expression can't be converted to a pattern.
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        VennExpression exp = (VennExpression) getExpression();
        Expression lhs = exp.getLhsExpression();
        Expression rhs = exp.getRhsExpression();
        int operator = exp.getOperator();
        Pattern lhsPattern;
        Pattern rhsPattern;
        // Each operand must convert on its own; a null lhs result returns at once, so no rhs
        // conversion is tried. For example, `a | b` with both operands convertible gives
        // UnionPattern(a, b).
        lhsPattern = makeStreamingPattern(lhs, config);
        if (lhsPattern == null) {
            return null;
        }
        rhsPattern = makeStreamingPattern(rhs, config);
        if (rhsPattern == null) {
            return null;
        }
        if (operator == Token.UNION) {
            return new UnionPattern(lhsPattern, rhsPattern);
        } else if (operator == Token.EXCEPT) {
            return new ExceptPattern(lhsPattern, rhsPattern);
        } else {
            // Any operator other than UNION or EXCEPT falls through to an intersect pattern.
            return new IntersectPattern(lhsPattern, rhsPattern);
        }
    }

    /**
     * Returns null, which makes the whole Venn pattern fail, only when the operand's streamability
     * is already known and its posture is grounded. When streamability is unknown or not grounded,
     * the conversion is left to Streamability.toStreamingPattern, which may also return null.
     */
    private static Pattern makeStreamingPattern(Expression e, Configuration config) {
        if (Streamability.getPostureAndSweepIfKnown(e) != null
                && Streamability.getPosture(e) == Posture.GROUNDED) {
            return null;
        }
        return Streamability.toStreamingPattern(e, config);
    }


    /**
     * Both operands are analysed first, so any reasons from either are recorded. Worked cases:
     * grounded-motionless lhs with striding-consuming rhs gives the rhs result unchanged. Climbing
     * with climbing stays climbing. Striding with crawling becomes crawling. Climbing with
     * striding adds a mixed-posture reason and gives roaming and free-ranging. In every merged
     * case the sweep is the wider of the two.
     */
    @Override
    public PostureAndSweep computeStreamability(
            ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        VennExpression exp = (VennExpression)getExpression();
        PostureAndSweep lhsStreamability = Streamability.getStreamability(exp.getLhsExpression(), contextInfo, reasons);
        PostureAndSweep rhsStreamability = Streamability.getStreamability(exp.getRhsExpression(), contextInfo, reasons);
        Posture lhsPosture = lhsStreamability.getPosture();
        Posture rhsPosture = rhsStreamability.getPosture();
        // A free-ranging sweep on either side settles the result before the grounded shortcuts
        // below, so a grounded operand cannot hide it.
        if (lhsStreamability.getSweep() == Sweep.FREE_RANGING || rhsStreamability.getSweep() == Sweep.FREE_RANGING) {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // A grounded, motionless operand adds nothing to streaming, so the other operand's posture
        // and sweep are taken as they are.
        if (lhsStreamability.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
            return rhsStreamability;
        }
        if (rhsStreamability.equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
            return lhsStreamability;
        }

        if (lhsPosture.equals(Posture.CLIMBING) && rhsPosture.equals(Posture.CLIMBING)) {
            return new PostureAndSweep(lhsPosture, Streamability.wider(lhsStreamability.getSweep(), rhsStreamability.getSweep()));
        }

        // In all other cases, both operands must be striding or crawling
        if ((lhsPosture == Posture.STRIDING || lhsPosture == Posture.CRAWLING) &&
            (rhsPosture == Posture.STRIDING || rhsPosture == Posture.CRAWLING)) {
            // Result posture is the less restrictive of these two
            return new PostureAndSweep(Posture.CRAWLING, Streamability.wider(lhsStreamability.getSweep(), rhsStreamability.getSweep()));
        }
        // A null reasons list means the caller wants no diagnostics; the result is the same either
        // way.
        if (reasons != null) {
            reasons.add("Operands of " + Token.tokens[exp.getOperator()] + " expression on line " + exp.getLocation().getLineNumber() + " have mixed posture (" + lhsPosture + " | " + rhsPosture + ")");
        }
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    /**
     * Only the case where both operands consume the stream is handled here; all other cases use
     * the superclass's watch maker. The inversions are built on the first call, with that call's
     * forGrouping flag, and are reused by later calls whatever flag those calls pass.
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        VennExpression exp = (VennExpression)getExpression();
        Sweep lhsSweep = Streamability.getSweep(exp.getLhsExpression());
        Sweep rhsSweep = Streamability.getSweep(exp.getRhsExpression());
        boolean bothConsuming = lhsSweep == Sweep.CONSUMING && rhsSweep == Sweep.CONSUMING;
        if (bothConsuming) {
            if (lhsInversion == null) {
                lhsInversion = Inversion.invertExpression(exp.getLhsExpression(), forGrouping);
                rhsInversion = Inversion.invertExpression(exp.getRhsExpression(), forGrouping);
            }
            // Each use of the maker wraps a fresh VennTwoWayFeed in a Trigger on
            // AnchorPattern.getInstance(). The feed registers the two operand watches itself when
            // it is opened.
            return (watchManager, out, context) ->
                    new Trigger(AnchorPattern.getInstance(),
                            new VennTwoWayFeed(exp, this, out, context, watchManager),
                            context);
        }
        return super.getWatchMaker(forGrouping);
    }


    /**
     * Sits between one operand's inversion watch and the shared CombiningFeed. Both operands feed
     * the same combiner, so the label is set again on every event rather than once, and the
     * combiner always sees the operand that produced the event it is handling.
     */
    private static class LabellingFeed extends NoCloseFeed {
        private final int label;
        /**
         * Create a feed in a particular context
         *
         * @param resultFeed the feed for results of this one
         * @param context    the dynamic context for evaluating XPath expressions
         *                   in patterns
         */
        public LabellingFeed(CombiningFeed resultFeed, XPathContext context, int label) {
            super(resultFeed, context);
            this.label = label;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            ((CombiningFeed)getResultFeed()).setLabel(label);
            // The label is set before delegating so that the combiner reads the right operand
            // while it handles this event.
            return super.startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            ((CombiningFeed)getResultFeed()).setLabel(label);
            super.endSelectedParentNode(locationId);
        }

        @Override
        public void append(Item item) throws XPathException {
            ((CombiningFeed)getResultFeed()).setLabel(label);
            // After labelling, the item goes straight to the combiner.
            getResultFeed().append(item);
        }
    }

    /**
     * Coordinating feed used when both operands consume. It does not produce results from the
     * events given to it directly: start returns null, and end and append do nothing. Output
     * reaches the downstream feed only through the combiner that open builds and hands to the two
     * operand watches. streamer's inversions must be non-null before open is called.
     */
    private static class VennTwoWayFeed extends ItemFeed {
        private final VennExpressionAdjunct streamer;
        private final WatchManager watchManager;
        private CombiningFeed combiner;

        /**
         * Construct a feed to which output is sent
         *
         * @param exp       expression represented by the transmission
         * @param result    the next feed downstream, where results for this feed
         *                  should be sent
         * @param context   the dynamic context
         */
        VennTwoWayFeed(VennExpression exp, VennExpressionAdjunct streamer, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.streamer = streamer;
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            VennExpression exp = (VennExpression)getExpression();
            // Only the except combiner needs the watch manager, because it registers extra watches
            // while the stream runs.
            switch (exp.getOperator()) {
                case Token.UNION: {
                    combiner = new CombiningUnionFeed(exp, getResultFeed(), getContext());
                    break;
                }
                case Token.EXCEPT: {
                    combiner = new CombiningExceptFeed(exp, getResultFeed(), getContext(), watchManager);
                    break;
                }
                case Token.INTERSECT: {
                    combiner = new CombiningIntersectFeed(exp, getResultFeed(), getContext());
                    break;
                }
                default: {
                    combiner = null;
                    break;
                }
            }
            // The lhs watch is registered with label 0 and the rhs watch with label 1. Both wrap
            // the same combiner, so it receives the two operands' events interleaved in the order
            // the stream produces them.
            watchManager.addWatch(streamer.lhsInversion.getWatch(
                    watchManager, new LabellingFeed(combiner, getContext(), 0), getContext()), true);
            watchManager.addWatch(streamer.rhsInversion.getWatch(
                    watchManager, new LabellingFeed(combiner, getContext(), 1), getContext()), true);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Events arriving here directly are discarded; results come only through the combiner.
            return null;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {

        }

        @Override
        public void append(Item item) throws XPathException {

        }

        @Override
        public void close() throws XPathException {
            // Hands closing to the combiner, whose close flushes its remaining buffered nodes and
            // then runs its own superclass close.
            combiner.close();
        }
    }

    /**
     * Base class for the three combiners. currentLabel holds the operand (0 = lhs, 1 = rhs) of the
     * event being handled, as last set by a LabellingFeed, and is only meaningful within that
     * call.
     */
    abstract static class CombiningFeed extends ItemFeed {
        protected int currentLabel;

        /**
         * Construct a feed to which output is sent
         *
         * @param exp       expression represented by the transmission
         * @param result    the next feed downstream, where results for this feed
         *                  should be sent
         * @param context   the dynamic context
         */
        public CombiningFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        void setLabel(int label) {
            this.currentLabel = label;
        }
    }

    /**
     * Collect two nodes lists into one and remove duplicates
     */
    private static class CombiningUnionFeed extends CombiningFeed {
        /**
         * The last parent node forwarded downstream. A start event for the same node, as when the
         * second operand selects it too, is suppressed so the node is output once.
         */
        private NodeInfo previousNode = null;
        /**
         * One entry per start event, popped by the matching end, so that each end is forwarded
         * only if its start was.
         */
        private final Stack<Boolean> duplicates = new Stack<>();
        /**
         * Items appended by each operand that are not yet emitted; each buffer holds its operand's
         * nodes in arrival order.
         */
        private final LinkedList<NodeInfo> lhsBuffer = new LinkedList<>();
        private final LinkedList<NodeInfo> rhsBuffer = new LinkedList<>();

        /**
         * Construct a feed to which output is sent
         *
         * @param exp       expression represented by the transmission
         * @param result    the next feed downstream, where results for this feed
         *                  should be sent
         * @param context   the dynamic context
         */
        CombiningUnionFeed(VennExpression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // Example: lhs starts element E, which is forwarded and becomes previousNode. rhs then
            // starts E, duplicate is true, and null is returned, so E's content is not sent a
            // second time. Its end event pops true and is dropped.
            boolean duplicate = previousNode != null && node.isSameNodeInfo(previousNode);
            Receiver receiver = null;
            if (!duplicate) {
                receiver = getResultFeed().startSelectedParentNode(node, locationId);
                previousNode = node;
            }
            duplicates.push(duplicate);
            return receiver;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            boolean duplicate = duplicates.pop();
            if (!duplicate) {
                getResultFeed().endSelectedParentNode(locationId);
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // Merge step: nodes of the other operand that come before the new item are emitted,
            // because no later item from this operand can precede them. Example: lhsBuffer [n2,
            // n5] and rhs appends n5. n2 is emitted, the lhs copy of n5 is dropped as a duplicate,
            // the loop ends on the empty buffer, and n5 is buffered on the rhs side.
            LinkedList<NodeInfo> thisBuffer = currentLabel == 0 ? lhsBuffer : rhsBuffer;
            LinkedList<NodeInfo> thatBuffer = currentLabel == 0 ? rhsBuffer : lhsBuffer;
            while (!thatBuffer.isEmpty()) {
                NodeInfo next = thatBuffer.peekFirst();
                int c = next.compareOrder((NodeInfo) item);
                if (c < 0) {
                    getResultFeed().append(thatBuffer.pollFirst());
                    continue;
                }
                // The other buffer's head comes after the item, so it and everything behind it
                // must wait for later items.
                if (c != 0) {
                    break;
                }
                // The same node from both operands: the other copy is dropped and the copy about
                // to be buffered stands for both.
                thatBuffer.pollFirst();
            }
            thisBuffer.add((NodeInfo) item);
        }

        @Override
        public void close() throws XPathException {
            // Nodes still buffered are merged in document order by UnionEnumeration, which also
            // removes duplicates, before the downstream feed is closed.
            SequenceIterator lhs = linkedListIterator(lhsBuffer);
            SequenceIterator rhs = linkedListIterator(rhsBuffer);
            UnionEnumeration union = new UnionEnumeration(lhs, rhs,
                    LocalOrderComparer.getInstance());
            processItems(union, getResultFeed());

            super.close();
        }

    }

    /**
     * Collect two node lists and keep only the nodes present in both
     */
    private static class CombiningIntersectFeed extends CombiningFeed {
        private NodeInfo previousNode = null;
        private final Stack<Boolean> duplicates = new Stack<>();
        private final LinkedList<NodeInfo> lhsBuffer = new LinkedList<>();
        private final LinkedList<NodeInfo> rhsBuffer = new LinkedList<>();

        /**
         * Construct a feed to which output is sent
         *
         * @param exp       expression represented by the transmission
         * @param result    the next feed downstream, where results for this feed
         *                  should be sent
         * @param context   the dynamic context
         */
        CombiningIntersectFeed(VennExpression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // A parent node is forwarded only when its start arrives right after a start for the
            // same node, meaning both operands selected it. previousNode is updated either way.
            // Example: lhs starts E, which is not forwarded and pushes false; rhs starts E, which
            // is forwarded and pushes true.
            boolean duplicate = previousNode != null && node.isSameNodeInfo(previousNode);
            previousNode = node;
            duplicates.push(duplicate);
            if (duplicate) {
                return getResultFeed().startSelectedParentNode(node, locationId);
            } else {
                return null;
            }
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            boolean duplicate = duplicates.pop();
            if (duplicate) {
                getResultFeed().endSelectedParentNode(locationId);
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            LinkedList<NodeInfo> thisBuffer = currentLabel == 0 ? lhsBuffer : rhsBuffer;
            LinkedList<NodeInfo> thatBuffer = currentLabel == 0 ? rhsBuffer : lhsBuffer;
            // Example: lhsBuffer [n3, n6] and rhs appends n6. n3 is discarded, n6 matches so n6 is
            // emitted and removed from lhsBuffer, and the emptied buffer ends the loop. n6 is then
            // buffered on the rhs side.
            while (!thatBuffer.isEmpty()) {
                NodeInfo next = thatBuffer.peekFirst();
                int c = next.compareOrder((NodeInfo) item);
                if (c < 0) {
                    // Earlier node of the other operand: it can have no match any more.
                    thatBuffer.pollFirst();
                    continue;
                }
                // The other buffer's head comes later and may still match a later item from this
                // operand.
                if (c != 0) {
                    break;
                }
                // Intersect
                getResultFeed().append(item);
                thatBuffer.pollFirst();
            }
            thisBuffer.add((NodeInfo) item);
        }

        @Override
        public void close() throws XPathException {
            // Any nodes still buffered are intersected in document order before the downstream
            // feed is closed.
            SequenceIterator lhs = linkedListIterator(lhsBuffer);
            SequenceIterator rhs = linkedListIterator(rhsBuffer);
            IntersectionIterator union = new IntersectionIterator(lhs, rhs,
                    LocalOrderComparer.getInstance());
            processItems(union, getResultFeed());

            super.close();
        }

    }

    /**
     * Collect two node lists and keep the nodes of the first that are not in the second
     */
    private static class CombiningExceptFeed extends CombiningFeed {
        /**
         * lhs nodes not yet known to be outside the rhs; they are emitted once an rhs node past
         * them arrives, or at close.
         */
        private final LinkedList<NodeInfo> lhsBuffer = new LinkedList<>();
        /**
         * rhs nodes that may still exclude later lhs nodes.
         */
        private final LinkedList<NodeInfo> rhsBuffer = new LinkedList<>();
        /**
         * The last parent node started by the rhs, compared by identity in the one-off watch
         * below.
         */
        public NodeInfo latestRhsNode = null;
        /**
         * Whether the last lhs parent start was forwarded, so that only its end is forwarded too.
         */
        public boolean emitted;
        public final WatchManager watchManager;

        /**
         * Construct a feed to which output is sent
         *
         * @param exp       expression represented by the transmission
         * @param result    the next feed downstream, where results for this feed
         *                  should be sent
         * @param context   the dynamic context
         */
        CombiningExceptFeed(VennExpression exp, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
            // For an lhs parent node the decision is deferred. A one-off watch that matches every
            // node, anchored on this node, is registered. When it next receives a start event it
            // removes itself and forwards that node unless it is identical to latestRhsNode. rhs
            // starts only update latestRhsNode, and this method always returns null.
            if (currentLabel == 0) {
                Watch lastChanceWatch = new AbstractWatch() {
                    @Override
                    public boolean matchesNode(FleetingNode node1, XPathContext context) throws XPathException {
                        return true;
                    }

                    @Override
                    public boolean matchesNodesOfKind(UType kind) {
                        return true;
                    }

                    @Override
                    public void setAnchorNode(FleetingParentNode anchor) {}

                    @Override
                    public FleetingParentNode getAnchorNode() {
                        return node;
                    }

                    @Override
                    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
                            throws XPathException {
                        CombiningExceptFeed.this.emitted = false;
                        CombiningExceptFeed.this.watchManager.removeWatch(this);
                        // Identity (!=) is used here, unlike the isSameNodeInfo tests in the union
                        // and intersect combiners.
                        if (node != CombiningExceptFeed.this.latestRhsNode) {
                            CombiningExceptFeed.this.emitted = true;
                            return CombiningExceptFeed.this.getResultFeed().startSelectedParentNode(node, locationId);
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void endSelectedParentNode(Location locationId) {
                    }
                };
                watchManager.addWatch(lastChanceWatch, true);
            } else {
                latestRhsNode = node;
            }
            return null;
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // Only lhs ends whose start was forwarded go downstream; resetting the flag keeps a
            // later end from being forwarded because of the same start.
            if (currentLabel == 0 && emitted) {
                getResultFeed().endSelectedParentNode(locationId);
                emitted = false;
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // Example for an lhs item: rhsBuffer [n2, n4] and lhs appends n4. n2 is dropped, n4
            // matches so the item is excluded, and n4 stays buffered. A later lhs n5 drops n4 and
            // is itself buffered, since the buffer is then empty.
            if (currentLabel == 0) {
                boolean exclude = false;
                while (!rhsBuffer.isEmpty()) {
                    NodeInfo next = rhsBuffer.peekFirst();
                    int c = next.compareOrder((NodeInfo) item);
                    if (c < 0) {
                        // Earlier node of the other operand: it can exclude nothing any more.
                        rhsBuffer.pollFirst();
                        continue;
                    }
                    if (c == 0) {
                        exclude = true;
                    }
                    break;
                }
                if (!exclude) {
                    lhsBuffer.add((NodeInfo) item);
                }
            } else {
                // For an rhs item: buffered lhs nodes before it can no longer be matched by a
                // later rhs node, so they are emitted. Example: lhsBuffer [n1, n3] and rhs appends
                // n3. n1 is emitted and n3 is removed as excluded.
                while (!lhsBuffer.isEmpty()) {
                    NodeInfo next = lhsBuffer.peekFirst();
                    int c = next.compareOrder((NodeInfo) item);
                    if (c < 0) {
                        // Element of the other operand on which we're done.
                        getResultFeed().append(lhsBuffer.pollFirst());
                        continue;
                    }
                    if (c == 0) {
                        lhsBuffer.pollFirst();
                    }
                    break;
                }
                rhsBuffer.add((NodeInfo) item);
            }
        }

        @Override
        public void close() throws XPathException {
            // Remaining lhs nodes minus remaining rhs nodes are emitted in document order, then
            // the downstream feed is closed.
            SequenceIterator lhs = linkedListIterator(lhsBuffer);
            SequenceIterator rhs = linkedListIterator(rhsBuffer);

            DifferenceIterator union = new DifferenceIterator(lhs, rhs,
                    LocalOrderComparer.getInstance());
            processItems(union, getResultFeed());

            super.close();
        }
    }

    /**
     * Wraps a buffer for Saxon's merging iterators, which rely on their inputs being in document
     * order.
     */
    private static SequenceIterator linkedListIterator(LinkedList<NodeInfo> nodes) {
        return new ListIterator.Of<>(nodes);
    }

    /**
     * Make the item feed for processing the expression in a push fashion
     *
     *
     * @param watchManager the watch manager
     * @param out          The ItemFeed to which the outputs are to be sent (these must be
     *                     delivered in the natural order for the expression).
     * @param context      The evaluation context
     *
     * @return A ItemFeed object that receives events representing the result of the
     *         expression, realised as nodes in a virtual tree.
     * @throws net.sf.saxon.trans.XPathException if the feed cannot be created
     *
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        // Chooses the feed by sweep and operator. Both consuming gives the two-way combining feed,
        // with inversions built for non-grouping use. Union gives SemiStreamedUnionFeed with the
        // non-consuming operand evaluated in memory. Intersect gives an opaque FilteringFeed.
        // Except gives a transparent FilteringFeed when the lhs consumes, and FirstOperandOnlyFeed
        // otherwise.
        VennExpression exp = (VennExpression)getExpression();
        Sweep lhsSweep = Streamability.getSweep(exp.getLhsExpression());
        Sweep rhsSweep = Streamability.getSweep(exp.getRhsExpression());
        boolean bothConsuming = lhsSweep == Sweep.CONSUMING && rhsSweep == Sweep.CONSUMING;
        boolean lhsConsuming = lhsSweep == Sweep.CONSUMING;
        if (bothConsuming) {
            if (lhsInversion == null) {
                lhsInversion = Inversion.invertExpression(exp.getLhsExpression(), false);
                rhsInversion = Inversion.invertExpression(exp.getRhsExpression(), false);
            }
            return new VennTwoWayFeed(exp, this, out, context, watchManager);
        }

        int operator = exp.getOperator();
        if (operator == Token.UNION) {
            // When the lhs is not consuming, whether or not the rhs is, the lhs becomes the
            // in-memory operand.
            if (lhsConsuming) {
                return new SemiStreamedUnionFeed(exp, exp.getRhsExpression(), out, context);
            } else {
                return new SemiStreamedUnionFeed(exp, exp.getLhsExpression(), out, context);
            }
        } else if (operator == Token.INTERSECT) {
            return new FilteringFeed(watchManager, out, context, FilteringFeed.OpaqueFilter);
        } else if (operator == Token.EXCEPT) {
            if (lhsConsuming) {
                return new FilteringFeed(watchManager, out, context, FilteringFeed.TransparentFilter);
            } else {
                return new FirstOperandOnlyFeed(watchManager, out, context, exp.getLhsExpression());
            }

        } else {
            // Any other operator code has no streamed implementation.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Used for except when the lhs does not consume: the whole lhs is evaluated in memory at open
     * and sent downstream before any streamed event. The streamed events themselves are handled by
     * the inherited opaque filter.
     */
    private static class FirstOperandOnlyFeed extends FilteringFeed {
        Expression lhs;

        public FirstOperandOnlyFeed(WatchManager watchManager, ItemFeed out, XPathContext context, Expression lhs) {
            super(watchManager, out, context, FilteringFeed.OpaqueFilter);
            this.lhs = lhs;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // Runs after super.open so the outputter and context are ready before the lhs items
            // are written.
            processItems(lhs.iterate(getContext()), getNextOutputter());
        }
    }

    /**
     * ItemFeed used to handle the union operator when one of the two operands is consuming and the
     * other is not.
     */
    private static class SemiStreamedUnionFeed extends ItemFeed {
        /**
         * The operand evaluated in memory; its iterator is created at open, so open must precede
         * any event.
         */
        Expression nonConsumingOperand;
        SequenceIterator nonConsumingIterator;
        /**
         * True until the first streamed item or start event, which decides where the in-memory
         * operand goes.
         */
        boolean atStart = true;
        /**
         * True while the in-memory operand still has to be written at close, after the streamed
         * items.
         */
        boolean emitNonConsumingOperandAtEnd = true;

        public SemiStreamedUnionFeed(Expression exp, Expression nonConsumingOperand, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            this.nonConsumingOperand = nonConsumingOperand;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            nonConsumingIterator = nonConsumingOperand.iterate(getContext());
        }

        @Override
        public void close() throws XPathException {
            // Writes any in-memory items that were deferred, then closes the next outputter.
            if (emitNonConsumingOperandAtEnd) {
                processItems(nonConsumingIterator, getNextOutputter());
            }
            getNextOutputter().close();
        }

        @Override
        public void append(Item item) throws XPathException {
            // Only the first streamed item is compared, with the first in-memory node, and the
            // whole in-memory operand goes either before or after the streamed items. Example:
            // streamed n5 against in-memory n2 emits n2 and the rest now. Against in-memory n8, n8
            // is pushed back with PrependSequenceIterator and written at close. An empty operand
            // writes nothing at close.
            if (atStart) {
                NodeInfo first = (NodeInfo)nonConsumingIterator.next();
                if (first != null) {
                    if (GlobalOrderComparer.getInstance().compare((NodeInfo) item, first) < 0) {
                        nonConsumingIterator = new PrependSequenceIterator(first, nonConsumingIterator);
                        emitNonConsumingOperandAtEnd = true;
                    } else {
                        getNextOutputter().append(first);
                        processItems(nonConsumingIterator, getNextOutputter());
                        emitNonConsumingOperandAtEnd = false;
                    }
                } else {
                    emitNonConsumingOperandAtEnd = false;
                }
            }
            // Cleared after the first event, so the placement decision is never revisited.
            atStart = false;
            getNextOutputter().append(item);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (atStart) {
                NodeInfo first = (NodeInfo)nonConsumingIterator.next();
                if (first != null) {
                    // Same placement rule as in append, applied when the first streamed event is a
                    // parent node.
                    if (GlobalOrderComparer.getInstance().compare(node, first) < 0) {
                        nonConsumingIterator = new PrependSequenceIterator(first, nonConsumingIterator);
                        emitNonConsumingOperandAtEnd = true;
                    } else {
                        getNextOutputter().append(first);
                        processItems(nonConsumingIterator, getNextOutputter());
                        emitNonConsumingOperandAtEnd = false;
                    }
                } else {
                    emitNonConsumingOperandAtEnd = false;
                }
            }
            atStart = false;
            // Parent events go to the result feed directly, while items go through the next
            // outputter.
            return getResultFeed().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }
}
