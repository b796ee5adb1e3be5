/*
 * Streams xsl:fork, in which every branch reads the same streamed input and the branch outputs
 * appear in branch order. The streamability check allows at most one branch that is neither
 * grounded nor motionless, and that branch's posture and sweep become the fork's result. The watch
 * maker fires a Trigger on the anchor pattern, and its feed gives each branch its own event
 * buffer. Consuming branches are fed by watches built from their inversions, while other branches
 * are evaluated at once when the feed opens. On close, if nothing failed, the buffers are replayed
 * to the next outputter in operand order.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.DecomposingFeed;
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
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Fork;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Implementation of the Fork instruction in streaming mode
 */

public class ForkAdjunct extends StreamingAdjunct {

    /**
     * Entry i belongs to the i-th operand and is null for a branch that does not consume. The
     * array is filled on the first getWatchMaker call and then reused, so the forGrouping flag of
     * that first call decides the inversions.
     */
    private Inversion[] actionInversions = null;

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Fork exp = (Fork) getExpression();
        // An empty fork neither reads the stream nor produces anything.
        if (exp.getSize() == 0) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        PostureAndSweep eccentric = null;
        for (Operand o : exp.operands()) {
            PostureAndSweep ps = Streamability.getStreamability(o.getChildExpression(), contextInfo, reasons);
            // A branch that is roaming or free-ranging makes the whole fork roaming and
            // free-ranging at once.
            if (ps.getPosture() != Posture.ROAMING && ps.getSweep() != Sweep.FREE_RANGING) {
                // A branch that is neither grounded nor motionless is the single allowed eccentric
                // branch; finding a second one fails the analysis.
                if (ps.getPosture() != Posture.GROUNDED && ps.getSweep() != Sweep.MOTIONLESS) {
                    if (eccentric != null) {
                        if (reasons != null) {
                            reasons.add("At most one branch of the xsl:fork may return streamed nodes");
                        }
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                    } else {
                        eccentric = ps;
                    }

                } else if (ps.getPosture() != Posture.GROUNDED) {
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }

            } else {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        if (eccentric != null) {
            return eccentric;
        } else {
            // With no eccentric branch, every branch is grounded, and the fork reports grounded
            // and consuming.
            return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
        }
    }

    /**
     * Construct a watch maker for use during the preprocessing phase
     *
     * @return the watch maker in question
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Fork fork = (Fork) getExpression();
        if (actionInversions == null) {
            actionInversions = new Inversion[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(o.getChildExpression(), forGrouping);
                } else {
                    actionInversions[i] = null;
                }
                i++;
            }
        }
        // Each call of the returned maker builds a new ForkFeed, and every such feed shares the
        // cached inversions.
        return (watchManager, out, context) -> new Trigger(
                AnchorPattern.getInstance(),
                new ForkFeed(getExpression(), actionInversions, out, context, watchManager),
                context);
    }

    private static class ForkFeed extends ItemFeed {

        private WatchManager watchManager;
        private FeedToEventBuffer[] writers;
        private Inversion[] actionInversions;

        public ForkFeed(Expression exp, Inversion[] actionInversions, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.actionInversions = actionInversions;
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            Fork fork = (Fork) getExpression();
            // There is one buffer per operand, filled in operand order, so the replay in close
            // keeps branch order.
            writers = new FeedToEventBuffer[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                FeedToEventBuffer writer = new FeedToEventBuffer(getNextOutputter(), this, getContext());
                writer.setPipelineConfiguration(getPipelineConfiguration());
                writers[i] = writer;
                if (Streamability.getSweep(o.getChildExpression()) == Sweep.CONSUMING) {
                    // A consuming branch reaches its buffer through a DecomposingFeed. If the
                    // branch is not grounded, a CopyOfFeed is placed in front of that.
                    ItemFeed feed = new DecomposingFeed(writer, getContext());
                    if (Streamability.getPosture(o.getChildExpression()) != Posture.GROUNDED) {
                        feed = new CopyOfFeed(watchManager, feed, getContext());
                    }
                    // actionInversions[i] is set here because getWatchMaker applied the same
                    // consuming-sweep test when it built the array.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()), true);
                } else {
                    // A branch that does not consume is evaluated now, at open time, straight into
                    // its buffer.
                    o.getChildExpression().process(writer, getContext());
                }
                i++;
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            // The branches take their input through the watches registered in open, so this feed
            // supplies no receiver for selected parent nodes and does not accept appended items.
            return null;
        }

        @Override
        public void append(Item item) throws XPathException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
        }


        @Override
        public void close() throws XPathException {
            // After a failure the buffered output is dropped without being replayed. In both cases
            // the writers are released.
            if (!hasFailed()) {
                Outputter out = getNextOutputter();
                for (FeedToEventBuffer writer : writers) {
                    writer.replay(out);
                }
                out.close();
            }
            writers = null;
        }


    }

}
