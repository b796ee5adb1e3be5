package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ForEachGroupParallelAction;
import com.welromex.ee.stream.watch.ForEachGroupPartitionAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * This class is concerned with the streaming of xsl:for-each-group.
 */


public class ForEachGroupAdjunct extends ForEachAdjunct {

    /**
     * Compute the streamability of a composite expression that consists of two subexpressions
     * that are evaluated in sequence. Examples include FLWOR expressions, path expressions,
     * xsl:for-each. The required values for streamability are computed for each subexpression.
     * Unless the first operand is grounded, the second operand is then more restricted in
     * its use, to take account of the fact that all navigation within the grounded subtree
     * will be complete before any navigation takes place within the remainder of the tree.
     * This requires that the second operand's input is contextually motionless, according
     * to the rules for streaming templates
     *
     * @param contextInfo The context into which streamability analysis is being done
     * @param reasons     If the expression is not streamable, this routine may supply one or more reasons
     *                    explaining why. If no reasons are supplied, the expression may nevertheless be
     *                    non-streamable.
     * @return the inferred streamability of the expression. Note that this only takes into account the
     * streamability of the expression as a whole, it does not take into account the contextual
     * restrictions imposed by the ItemType of the context item.
     */

    /*@NotNull*/
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The checks below run in order, and the first one that fails returns
        // ROAMING_AND_FREE_RANGING.
        ForEachGroup exp = (ForEachGroup)getExpression();
        Expression select = exp.getSelectExpression();
        Expression action = exp.getActionExpression();
        Expression key = exp.getGroupingKey();
        int algorithm = exp.getAlgorithm();

        PostureAndSweep ps = Streamability.getStreamability(select, contextInfo, reasons);
        // With a grounded select, the for-each rules are applied to the instruction as a whole.
        if (ps.getPosture() == Posture.GROUNDED) {
            return super.computeStreamability(contextInfo, reasons);
        }
        // The grouping key and the action are both analysed against the select's item type and
        // posture.
        ContextItemStaticInfoEE info2 = new ContextItemStaticInfoEE(
                select.getItemType(), false, ps.getPosture());

        // group-by is streamed only inside xsl:fork, and only when its key is motionless.
        if (algorithm == ForEachGroup.GROUP_BY) {
            if (!exp.isInFork()) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group instruction has an @group-by attribute and is not within xsl:fork");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            // The key is analysed with null reasons, so only the summary message below is
            // recorded.
            if (Streamability.getStreamability(key, info2, null).getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@group-by expression is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }

        if (algorithm == ForEachGroup.GROUP_ADJACENT) {
            if (Streamability.getStreamability(key, info2, null).getSweep() != Sweep.MOTIONLESS) {
                if (reasons != null) {
                    reasons.add("The xsl:for-each-group/@group-adjacent expression is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        if (algorithm == ForEachGroup.GROUP_STARTING || algorithm == ForEachGroup.GROUP_ENDING) {
            // For starting-with and ending-with, the key is a Pattern, and it must be motionless.
            Pattern pattern = (Pattern) key;
            if (!pattern.isMotionless()) {
                if (reasons != null) {
                    String s = algorithm == ForEachGroup.GROUP_STARTING ? "starting-with" : "ending-with";
                    reasons.add("The xsl:for-each-group/@group-" + s + " pattern is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        // break-when is always rejected.
        if (algorithm == ForEachGroup.GROUP_BREAKING) {
            if (reasons != null) {
                reasons.add("Streaming is not implemented for xsl:for-each-group/@break-when");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // Sorting is rejected whether it comes from sort keys or from a sorted select.
        if (exp.getSortKeyDefinitions() != null || select instanceof SortExpression) {
            if (reasons != null) {
                reasons.add("Groups cannot be sorted when streaming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // The returned value is discarded; this call contributes any reasons for the action, and
        // the checks below read the action's posture and sweep separately.
        Streamability.getStreamability(action, info2, reasons);
        if (Streamability.getPosture(select) == Posture.CRAWLING
                && Streamability.getSweep(action) == Sweep.CONSUMING) {
            if (reasons != null) {
                reasons.add("The xsl:for-each-group/@select expression has crawling posture (that is, it can select overlapping nodes)");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // The posture comes from the action, and the sweep is the wider of the select's sweep and
        // the action's sweep.
        return new PostureAndSweep(Streamability.getPosture(action),
                Streamability.wider(Streamability.getSweep(select), Streamability.getSweep(action)));
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        Expression select = ((ForEachGroup)getExpression()).getSelectExpression();
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);
        // This is captured by both lambdas, so every flow shares one inversion.
        final Inversion actionInversion = getActionInversion(true);
        // group-by uses a parallel action; adjacent, starting-with and ending-with use a partition
        // action.
        if (((ForEachGroup)getExpression()).getAlgorithm() == ForEachGroup.GROUP_BY) {
            return (watchManager, out, context) -> {
                ForEachGroupParallelAction actor =
                        new ForEachGroupParallelAction(watchManager, (ForEachGroup) getExpression(), out, context);
                if (actionInversion != null) {
                    actor.setInversion(actionInversion);
                }
                if (selection != null) {
                    return new Trigger(selection, actor, context);
                } else {
                    // With no pattern for the select, the select's adjunct must be a
                    // TransmissionAdjunct, because this cast fails otherwise.
                    return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                }
            };
        } else {
            return (watchManager, out, context) -> {
                ForEachGroupPartitionAction actor =
                        new ForEachGroupPartitionAction(watchManager, (ForEachGroup) getExpression(), out, context);
                if (actionInversion != null) {
                    actor.setInversion(actionInversion);
                }
                if (selection != null) {
                    return new Trigger(selection, actor, context);
                } else {
                    return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                }
            };
        }
    }

    /**
     * Make an ItemFeed that receives the items selected by the xsl:for-each-group instruction
     * and applies the grouping and the action to them.
     *
     * @param watchManager the watch manager controlling the streamed evaluation
     * @param result   the ItemFeed to which the results should be sent
     * @param context  the XPathContext which can be used in evaluating dynamic expressions within
     *                 the streaming expression: for example, the position() function, or the "."
     *                 expression if no context item is to be supplied
     */

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed result, XPathContext context) throws XPathException {
        ForEachGroup instruction = (ForEachGroup) getExpression();
        // A grounded select is grouped by dedicated feeds instead of a streaming action.
        if (Streamability.getPosture(instruction.getSelectExpression()) == Posture.GROUNDED) {
            if (instruction.getAlgorithm() == ForEachGroup.GROUP_BY) {
                // group-by needs the whole population before any group can be formed.
                return new GroupedGroundedDistributedFeed(instruction, result, context);
            } else {
                // The other algorithms get a minor context with a ManualIterator. The feed sets
                // each incoming item and its position on it, and the boundary tester evaluates
                // against that same context.
                XPathContext actionContext = context.newMinorContext();
                ManualIterator actionIter = new ManualIterator();
                actionContext.setCurrentIterator(actionIter);
                return new GroupedGroundedFeed(instruction, result, actionContext);
            }
        } else {
            Inversion actionInversion = getActionInversion(true);
            ForEachGroupPartitionAction actor = new ForEachGroupPartitionAction(watchManager, (ForEachGroup) getExpression(), result, context);
            if (actionInversion != null) {
                actor.setInversion(actionInversion);
            }
            return actor;
        }
    }

    /**
     * Only adjacent, starting-with and ending-with are handled here; any other algorithm raises
     * AssertionError.
     */
    public static GroupBoundaryTester makeBoundaryTester(ForEachGroup instruction, XPathContext populationContext) {
        int algorithm = instruction.getAlgorithm();
        if (algorithm == ForEachGroup.GROUP_ADJACENT) {
            return new GroupAdjacentTester(instruction, populationContext);
        } else if (algorithm == ForEachGroup.GROUP_STARTING) {
            return new GroupStartingTester(instruction, populationContext);
        } else if (algorithm == ForEachGroup.GROUP_ENDING) {
            return new GroupEndingTester(instruction, populationContext);
        } else {
            throw new AssertionError("Unsupported grouping algorithm for partitioned streaming");
        }
    }

    /**
     * A class to process a grounded population that arrives in order, partitioning it into
     * groups (group-adjacent, group-starting-with or group-ending-with) and processing each
     * group as soon as its boundary is detected.
     */

    private static class GroupedGroundedFeed extends ItemFeed {

        private final List<Item> currentGroup = new ArrayList<>();
        /**
         * This is the position given to the group being built. It starts at 0, so the first group
         * to be opened is processed with position 1.
         */
        private int groupCounter = 0;
        private final GroupBoundaryTester boundaryTester;
        private AtomicSequence currentGroupingKey;

        public GroupedGroundedFeed(ForEachGroup instruction, ItemFeed result, XPathContext context) {
            super(instruction, result, context);
            boundaryTester = ForEachGroupAdjunct.makeBoundaryTester(instruction, context);
        }

        @Override
        public void append(Item item) throws XPathException {
            // The item and its position are set before notifyItem, so the tester sees the new
            // item. For example, the third item has position 3.
            ManualIterator popIter = (ManualIterator) getContext().getCurrentIterator();
            popIter.setContextItem(item);
            popIter.incrementPosition();

            boolean startNewGroup = boundaryTester.notifyItem();
            if (startNewGroup) {
                // The finished group is processed before the clear and the increment, so it uses
                // its own position and key.
                processCompletedGroup();
                currentGroup.clear();
                groupCounter++;
                if (boundaryTester instanceof GroupAdjacentTester) {
                    // The grouping key is recorded only for group-adjacent; for the other
                    // algorithms it stays null.
                    currentGroupingKey = ((GroupAdjacentTester) boundaryTester).getCurrentGroupingKey();
                }
            }
            // The item is added after the boundary check, so an item that starts a group becomes
            // the first member of the new group.
            currentGroup.add(item);
        }

        /**
         * Close the feed: process the last group and end the stream
         */

        @Override
        public void close() throws XPathException {
            // The last group is flushed here. An empty input never invokes the action.
            processCompletedGroup();
            super.close();
        }

        private void processCompletedGroup() throws XPathException {
            if (!currentGroup.isEmpty()) {

                // A new major context keeps the group's focus and group iterator out of the feed's
                // own context.
                XPathContextMajor c2 = getContext().newContext();
                // The focus for the action is the group's first item, at position groupCounter.
                ManualIterator popIter = new ManualIterator(currentGroup.get(0), groupCounter);
                c2.setCurrentIterator(popIter);

                final ManualGroupIterator gi = new ManualGroupIterator(currentGroup.get(0), 1);
                // This supplies current-group() and current-grouping-key() for the action.
                gi.setCurrentGroup(SequenceExtent.makeSequenceExtent(currentGroup));
                gi.setCurrentGroupingKey(currentGroupingKey);
                c2.setCurrentGroupIterator(gi);

                ((ForEachGroup) getExpression()).getActionExpression().process(
                        getNextOutputter(), c2);
            }
        }
    }

    /**
     * A class to process a population that is available in its entirety right at the start, to partition
     * it into groups. In the event of the close() call, this class cranks the handle on the existing
     * implementation of xsl:for-each-group. This is probably the easiest thing to do because it
     * deals with all the possible permutations of group-by, and all the less intuitive rules
     * that go with this: for example, where a standard comparator is not available, or where the
     * comparator keys are only known to be atomizable.
     */

    private static class GroupedGroundedDistributedFeed extends ItemFeed {

        /**
         * The whole population is held in memory until close().
         */
        private final List<Item> population = new ArrayList<>();

        public GroupedGroundedDistributedFeed(ForEachGroup instruction, ItemFeed result, XPathContext context) {
            super(instruction, result, context);
        }

        @Override
        public void append(Item item) throws XPathException {
            population.add(item);
        }

        /**
         * Close the feed: group the collected population, process the groups and end the stream
         */

        @Override
        public void close() throws XPathException {
            ForEachGroup inst = (ForEachGroup) getExpression();
            // The population is wrapped as a literal so the ordinary group iterator of the
            // instruction can run over it; the supplied context is ignored.
            Literal pop = Literal.makeLiteral(SequenceExtent.makeSequenceExtent(population), inst);
            GroupIterator groupIterator = inst.getGroupIterator(
                    c -> pop.iterate(),
                    getContext()
            );
            XPathContextMajor c2 = getContext().newContext();
            // The focus follows the group iterator, so each call to next() moves to the next
            // group.
            FocusIterator focusIterator = c2.trackFocus(groupIterator);
            c2.setCurrentGroupIterator(groupIterator);
            // Within the action there is no current template rule.
            c2.setCurrentTemplateRule(null);
            PushEvaluator action = inst.getActionExpression().makeElaborator().elaborateForPush();
            Outputter output = getNextOutputter();
            while (focusIterator.next() != null) {
                // Any tail call returned by the action is completed before the next group starts.
                Expression.dispatchTailCall(action.processLeavingTail(output, c2));
            }
            // The stream is ended only after every group has been processed.
            super.close();
        }
    }

}
