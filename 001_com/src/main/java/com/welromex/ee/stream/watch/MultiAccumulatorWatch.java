package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * A single watch that computes the values of all the accumulators applicable to a streamed
 * document. Every node is selected; each event is passed to the {@link AccumulatorWatch} of every
 * accumulator. The watch keeps the stack of open parent nodes, shared with the accumulator
 * watches, which use its depth to record the values in scope.
 */
public class MultiAccumulatorWatch extends AbstractWatch {

    private final WatchManager watchManager;
    private final List<AccumulatorWatch> accumulatorWatches = new ArrayList<>();
    /**
     * One stack is shared with every accumulator watch. Only the start and end of a selected
     * parent node change its depth.
     */
    private final Stack<FleetingNode> nodeStack = new Stack<>();
    private FleetingParentNode anchorNode;

    /**
     * Create a MultiAccumulatorWatch
     *
     * @param watchManager the watch manager for the streamed document
     */
    public MultiAccumulatorWatch(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    /**
     * Add the watch computing one accumulator
     *
     * @param watch the accumulator watch
     */
    public void addAccumulatorWatch(AccumulatorWatch watch) {
        // These are set when a watch is added, so every accumulator watch has the same manager and
        // stack before it is opened.
        watch.setWatchManager(watchManager);
        watch.setNodeStack(nodeStack);
        accumulatorWatches.add(watch);
    }

    public List<AccumulatorWatch> getAccumulatorWatches() {
        return accumulatorWatches;
    }

    @Override
    public void setAnchorNode(FleetingParentNode anchor) {
        anchorNode = anchor;
    }

    @Override
    public FleetingParentNode getAnchorNode() {
        return anchorNode;
    }

    @Override
    public boolean matchesNode(FleetingNode node, XPathContext context) {
        // Every node is selected, and the anchor node is not consulted.
        return true;
    }

    @Override
    public boolean matchesNodesOfKind(UType kind) {
        // Every kind matches, so text and attribute nodes are built for the accumulators.
        return true;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        for (AccumulatorWatch watch : accumulatorWatches) {
            // These are copied at open. A watch added after open gets neither these settings nor
            // an open call.
            watch.setPipelineConfiguration(getPipelineConfiguration());
            watch.setNamespaceResolver(getNamespaceResolver());
            watch.open(terminator);
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // the node is pushed first: the accumulator watches expect to find it on the stack
        nodeStack.push(node);
        for (AccumulatorWatch watch : accumulatorWatches) {
            watch.startSelectedParentNode(node, locationId);
        }
        // No receiver is returned: the content reaches the accumulator watches as further selected
        // nodes and items.
        return null;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // the node being ended stays on the stack until every accumulator watch has seen its end
        for (AccumulatorWatch watch : accumulatorWatches) {
            watch.endSelectedParentNode(locationId);
        }
        nodeStack.pop();
    }

    @Override
    public void processItem(Item item) throws XPathException {
        for (AccumulatorWatch watch : accumulatorWatches) {
            // Leaf nodes are not pushed, since they have no end event to pop them.
            watch.processItem(item);
        }
    }

    @Override
    public void close() throws XPathException {
        for (AccumulatorWatch watch : accumulatorWatches) {
            watch.close();
        }
    }
}
