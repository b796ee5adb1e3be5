package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * Abstract superclass for a Feed that absorbs selected nodes arriving as events, composes them into
 * values, and deals with those values once complete. Output is delayed while any selected node is still
 * under construction, so that results are delivered in document order.
 */
public abstract class AbsorptionFeed extends GroundedItemFeed {

    /**
     * The valuesUnderConstructionStack is a stack of PendingItem objects. A PendingItem represents data
     * that is being received, as events, from the start of a selected parent node until its end. At the
     * end, the delivered value is placed in valuesReadyToBeOutput at the position reserved for it; once
     * nothing remains pending, all accumulated values are written to the next outputter.
     */

    private final Stack<PendingItem> valuesUnderConstructionStack = new Stack<>();
    /**
     * Holds one slot per result in document order; a slot reserved for a node being built holds a
     * placeholder until that node ends.
     */
    List<Sequence> valuesReadyToBeOutput = new ArrayList<>(5);

    /**
     * Create an AbsorptionFeed
     * @param result   the feed to which the results are to be sent
     * @param context  the XPath dynamic context
     */
    public AbsorptionFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Receive notification of the start of a selected parent node in the input.
     *
     * @param node Representation of the node that has just started
     * @param locationId the location of the event
     * @return the receiver to which the events for the node and its descendants are to be sent
     */

    @Override
    public final Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The reserved position is the current list size, which is the index the placeholder added
        // below will occupy.
        PendingItem item = makePendingItem(valuesReadyToBeOutput.size(), node);
        valuesUnderConstructionStack.push(item);
        // The placeholder keeps the slot so later items for nested or following nodes land after
        // it; it is overwritten before any output.
        valuesReadyToBeOutput.add(StringValue.EMPTY_STRING); // placeholder
        return item.getGatherer();
    }

    /**
     * When a selected parent node is notified, the subclass determines the way in which the data is gathered
     * from the sub-tree, and what is done with it when complete.
     *
     * @param seqNr    the sequence number of this item, for use in ordering the result
     * @param firstNode  the initial FleetingParentNode whose subtree this item represents
     * @return A PendingItem which contains a gatherer to which the events representing the node and its
     * descendants are sent, and whose deliver() method is called when the end of the node is notified.
     * @throws XPathException if a dynamic error occurs
     */

    protected abstract PendingItem makePendingItem(int seqNr, FleetingParentNode firstNode) throws XPathException;

    /**
     * Receive notification of the end of a selected parent node. The value delivered by the pending item
     * on top of the valuesUnderConstruction stack is stored at its reserved position.
     *
     * @param locationId the location of the event
     */

    @Override
    public final void endSelectedParentNode(Location locationId) throws XPathException {
        // After failure the stack may already be out of step, so ending nodes are ignored.
        if (!hasFailed()) {
            PendingItem item = valuesUnderConstructionStack.pop();
            int seq = item.getSequenceNr();
            // Nested nodes end before the ones that enclose them, so the popped item is always the
            // innermost open node.
            valuesReadyToBeOutput.set(seq, item.deliver());
            // Output is written only once the outermost pending node is finished, keeping all
            // results in document order.
            if (valuesUnderConstructionStack.isEmpty()) {
                // nothing is pending, so we can write out all the accumulated results
                Outputter out = getNextOutputter();
                for (Sequence val : valuesReadyToBeOutput) {
                    processItems(val.iterate(), out);
                }
                valuesReadyToBeOutput.clear();
            }
        }
    }

    /**
     * Receive notification of an item in the input
     *
     * @param item the item submitted as input
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs
     */
    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            Sequence value = processGroundedItem(item);
            if (!hasFailed()) {
                // With nothing pending, the value goes straight out; otherwise it is queued behind
                // earlier reserved slots.
                if (valuesUnderConstructionStack.isEmpty()) {
                    // not nested in any parent node
                    if (value instanceof Item) {
                        getNextOutputter().append((Item) value);
                    } else {
                        processItems(value.iterate(), getNextOutputter());
                    }
                } else {
                    valuesReadyToBeOutput.add(value);
                }
            }
        }
    }

    protected abstract Sequence processGroundedItem(Item item) throws XPathException;

    @Override
    public void setHasFailed() {
        // Only the innermost pending item is rolled back; the others stay on the stack.
        if (!valuesUnderConstructionStack.isEmpty()) {
            PendingItem item = valuesUnderConstructionStack.peek();
            item.rollback();
        }
        super.setHasFailed();
    }

    /**
     * A PendingItem is used for data that is in the process of arriving as a sequence of
     * events (start and end of elements, characters, etc.) for a selected parent node.
     */

    public static abstract class PendingItem {

        int sequenceNr;

        public PendingItem(int seqNr) {
            this.sequenceNr = seqNr;
        }

        public int getSequenceNr() {
            return sequenceNr;
        }

        /**
         * Get the receiver to which the events representing a selected node and its descendants will
         * be written
         *
         * @return the Receiver
         */

        public abstract Receiver getGatherer() throws XPathException;

        /**
         * Get the Sequence to be output, derived from the pending data
         *
         * @return the data in the form required
         */
        public abstract Sequence deliver() throws XPathException;

        /**
         * Abandon the pending data
         */
        public abstract void rollback();
    }

}
