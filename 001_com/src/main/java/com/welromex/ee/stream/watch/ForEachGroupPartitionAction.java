/*
 * Evaluates a streamed grouping whose groups are contiguous runs of input, as decided by a
 * boundary tester. Each item is first made the focus of a population context and passed to the
 * tester, which reports whether that item starts a new group. With a consuming body, starting a
 * group closes the previous group's feed and scope and builds a new feed from the inversion's
 * watch; later members are added to the shared group iterator and either fed or only re-anchored.
 * With a non-consuming body, the body is evaluated once on each group's first item. open() must
 * come before any item, and setInversion before the first streamed consuming group.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.adjunct.ForEachGroupAdjunct;
import com.welromex.ee.stream.adjunct.GroupAdjacentTester;
import com.welromex.ee.stream.adjunct.GroupBoundaryTester;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class ForEachGroupPartitionAction extends ItemFeed {

    /**
     * Major context for the body; its current iterator and current-group iterator are one
     * ManualGroupIterator that is reused for every group rather than replaced.
     */
    protected XPathContext bodyContext;
    private final WatchManager watchManager;
    private GroupBoundaryTester boundaryTester;
    private ItemFeed currentGroupFeed;
    private final XPathContext populationContext;
    private final Expression action;
    private Inversion inversion;
    private final boolean actionIsConsuming;
    /**
     * True until open() and again after close(), so close() finishes the last group at most once
     * per open.
     */
    private boolean closed = true;
    private List<Watch> currentGroupWatches;
    /**
     * Set when a group's pattern matches the current group; later members' subtrees are then also
     * sent to the group feed, and once set it stays true for later groups.
     */
    public boolean feedAppliesToWholeGroup = false;
    /**
     * Records whether startSelectedParentNode was forwarded for the node now open, so that
     * endSelectedParentNode is forwarded only to match.
     */
    private boolean closeAtEndElement;
    private NodeInfo anchorNode;
    /**
     * Watch registered for an ancestor-qualified pattern; startNewGroup removes it from the
     * manager when the next group starts.
     */
    private Watch thisGroupWatch = null;
    private WatchManager.GroupingScope currentGroupingScope = null;

    /**
     * Create an action to process the "for-each-group" expression.
     *
     * @param watchManager the manager of watches for the current transformation
     * @param expression   the for-each-group instruction to be evaluated
     * @param result The feed to which output for this action should be sent.
     * @param context      the XPath expression context at the point where the instruction appears
     */
    public ForEachGroupPartitionAction(WatchManager watchManager, ForEachGroup expression, ItemFeed result, XPathContext context) {
        super(expression, result, context);
        this.watchManager = watchManager;
        action = expression.getActionExpression();
        actionIsConsuming = Streamability.getSweep(action) == Sweep.CONSUMING;

        // A separate minor context lets the boundary tester move its focus without disturbing the
        // outer context.
        populationContext = context.newMinorContext();
    }

    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    protected Inversion getInversion() {
        return inversion;
    }

    @Override
    public void open(Terminator t) throws XPathException {
        super.open(t);
        makeBodyContext();

        populationContext.setCurrentIterator(new ManualIterator());
        // The tester evaluates its expressions against populationContext, so the ManualIterator
        // must be installed before the tester is made.
        boundaryTester = ForEachGroupAdjunct.makeBoundaryTester((ForEachGroup) getExpression(),
                populationContext);

        closed = false;
    }

    protected void makeBodyContext() {
        bodyContext = getContext().newContext();
        // Starts with no item and sequence 0; startNewGroup sets the real first member of each
        // group.
        ManualGroupIterator mgi = new ManualGroupIterator(null, 0);
        bodyContext.setCurrentIterator(mgi);
        ((XPathContextMajor) bodyContext).setCurrentGroupIterator(mgi);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();
        anchorNode = node;

        // The tester reads the population focus set just above, so the focus must be updated
        // before notifyItem is called.
        boolean needToStartNewGroup = boundaryTester.notifyItem();
        if (actionIsConsuming) {
            if (needToStartNewGroup) {
                startNewGroup(node);
                closeAtEndElement = true;
                // A group's first node is always forwarded, so its subtree reaches the new group
                // feed.
                return currentGroupFeed.startSelectedParentNode(node, locationId);
            } else {
                ManualGroupIterator groupiter =
                        (ManualGroupIterator) bodyContext.getCurrentGroupIterator();
                groupiter.appendToCurrentGroup(node);

                // Only the watches captured in this group's scope are candidates for the new
                // anchor.
                for (Watch w : currentGroupWatches) {
                    // only triggers that match the current group get the new anchor
                    if (w instanceof Trigger && ((Trigger) w).isMatchCurrentGroup()) {
                        w.setAnchorNode(node);
                    }
                }

                // Without a whole-group pattern, a later member is counted in the group but its
                // content is not streamed to the body.
                closeAtEndElement = feedAppliesToWholeGroup;
                if (feedAppliesToWholeGroup) {
                    return currentGroupFeed.startSelectedParentNode(node, locationId);
                } else {
                    return null;
                }
            }
        } else {
            maybeStartNewGroup(node, needToStartNewGroup);
            return null;
        }
    }

    /**
     * On a group's first item, that item becomes the body focus and the body is evaluated at once.
     * The position is advanced only here, so it counts groups started; later items add nothing.
     */
    private void maybeStartNewGroup(Item node, boolean startNewGroup) throws XPathException {
        if (startNewGroup) {
            ManualIterator iter = (ManualIterator) bodyContext.getCurrentIterator();
            iter.setContextItem(node);
            iter.incrementPosition();
            SequenceIterator stepIter = action.iterate(bodyContext);
            processItems(stepIter, getNextOutputter());
        }
    }

    @Override
    public void append(Item node) throws XPathException {
        ManualIterator popIter = (ManualIterator) populationContext.getCurrentIterator();
        popIter.setContextItem(node);
        popIter.incrementPosition();

        boolean needToStartNewGroup = boundaryTester.notifyItem();
        if (actionIsConsuming) {
            if (needToStartNewGroup) {
                startNewGroup(node);
            }
            // Every item, first or not, goes to the current group feed, which startNewGroup has
            // just replaced when a boundary is seen.
            currentGroupFeed.append(node);
        } else {
            maybeStartNewGroup(node, needToStartNewGroup);
        }
    }

    /**
     * Finishes the previous group by ending and no longer capturing its scope and closing its
     * feed, then drops any ancestor-qualified watch from it. It then opens a new scope and resets
     * the shared group iterator to this item, building the new feed under that scope so the
     * watches created meanwhile become currentGroupWatches.
     */
    private void startNewGroup(Item node) throws XPathException {
        if (currentGroupFeed != null) {
            watchManager.endGroupingScope(currentGroupingScope);
            watchManager.stopCapturingGroupingWatches(currentGroupingScope);
            currentGroupFeed.close();
        }
        if (thisGroupWatch != null) {
            watchManager.removeWatch(thisGroupWatch);
        }

        currentGroupingScope = watchManager.startGroupingScope();
        watchManager.startCapturingGroupingWatches(currentGroupingScope);

        ManualGroupIterator firstItemsIter =
                ((ManualGroupIterator) bodyContext.getCurrentIterator());
        firstItemsIter.setContextItem(node);
        firstItemsIter.incrementPosition();
        firstItemsIter.startNewCurrentGroup(node);
        // Only the adjacent tester supplies a grouping key for the new group.
        if (boundaryTester instanceof GroupAdjacentTester) {
            firstItemsIter.setCurrentGroupingKey(((GroupAdjacentTester) boundaryTester)
                    .getCurrentGroupingKey());
        }

        // Streamed nodes get a feed built from the inversion's watch; other items are sent to the
        // feed that consumes current-group().
        if (node instanceof FleetingNode) {
            ItemFeed thisFeed = new NoOpenOrCloseFeed(getResultFeed(), bodyContext);
            Trigger watch = getInversion().getWatch(watchManager, thisFeed, bodyContext);
            Pattern pattern = watch.getSelection();
            ItemFeed actionFeed = watch.getAction();
            if (pattern.matchesCurrentGroup()) {
                feedAppliesToWholeGroup = true;
            }

            boolean opened = false;
            // Anchor patterns use the action feed directly; other patterns are filtered beneath
            // the anchor node, which is read when each item is matched.
            if (pattern instanceof AnchorPattern) {
                currentGroupFeed = actionFeed;
            } else {
            	FilteringFeed.Filter filter = new FilteringFeed.FilterLambda((item, position) -> {
            		if (pattern.matchesBeneathAnchor((NodeInfo) item, anchorNode, bodyContext)) {
            			return FilteringFeed.FilterResult.MATCHES;
            		} else {
            			return FilteringFeed.FilterResult.SKIP;
            		}
            	});

                currentGroupFeed = new FilteringFeed(watchManager, actionFeed, getContext(), filter);
                // An ancestor-qualified watch is registered with the manager instead of being
                // opened here, and it is remembered so the next group can remove it.
                if (pattern instanceof AncestorQualifiedPattern) {
                    watchManager.addWatch(watch, true);
                    opened = true;
                    thisGroupWatch = watch;
                }
            }

            if (!opened) {
                currentGroupFeed.open(getTerminator());
            }
        } else { // not a streamed node: feed it to the current-group() consumer
            currentGroupFeed = new NoOpenOrCloseFeed(findCurrentGroupFeed(), bodyContext);
            currentGroupFeed.open(getTerminator());
        }

        currentGroupWatches = currentGroupingScope.watches;
        // The scope is marked inactive once the feed is set up; its captured watches remain
        // available for re-anchoring later members.
        currentGroupingScope.isActive = false;
    }

    /**
     * Follows the result-feed chain from the watch's action feed until it reaches the feed for a
     * current-group() call; the chain must contain one, since the loop has no other exit.
     */
    private ItemFeed findCurrentGroupFeed() throws XPathException {
        ItemFeed thisFeed = new NoOpenOrCloseFeed(getResultFeed(), bodyContext);
        Trigger watch = getInversion().getWatch(watchManager, thisFeed, bodyContext);
        ItemFeed feed = watch.getAction();

        while (!(feed.getExpression() instanceof CurrentGroupCall)) {
            feed = feed.getResultFeed();
        }
        return feed;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (currentGroupFeed != null && closeAtEndElement) {
            currentGroupFeed.endSelectedParentNode(locationId);
        }
    }

    @Override
    public void close() throws XPathException {
        // currentGroupFeed is null when no consuming group was started, and closed guards against
        // finishing the last group twice.
        if (currentGroupFeed != null && !closed) {
            closed = true;
            watchManager.endGroupingScope(currentGroupingScope);
            watchManager.stopCapturingGroupingWatches(currentGroupingScope);
            currentGroupFeed.close();
        }
        super.close();
    }
}
