package com.welromex.ee.stream;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * A group iterator whose state is set by hand: used when groups are formed as streamed input
 * arrives, and to give another thread a fixed snapshot of the current group. The iterator is the
 * focus for the group action (its context item and position are those of the group's first item)
 * and supplies current-group() and current-grouping-key().
 */
public class ManualGroupIterator extends ManualIterator implements GroupIterator {

    private List<Item> currentGroup = new ArrayList<>();
    private AtomicSequence currentGroupingKey;

    /**
     * Create a ManualGroupIterator
     *
     * @param firstItem the context item, normally the first item of the group; may be null
     * @param position  the context position
     */
    public ManualGroupIterator(Item firstItem, int position) {
        // firstItem may be null; the group itself starts empty until one of the setters is called.
        super(firstItem, position);
    }

    /**
     * Start a new group, containing only the given item
     *
     * @param item the first item of the new group
     */
    public void startNewCurrentGroup(Item item) {
        // A new list rather than clearing the old one, so the list of the previous group, as taken
        // into a snapshot, is not altered.
        currentGroup = new ArrayList<>();
        currentGroup.add(item);
    }

    /**
     * Add an item to the end of the current group
     *
     * @param item the item to be added
     */
    public void appendToCurrentGroup(Item item) {
        currentGroup.add(item);
    }

    /**
     * Set the whole of the current group
     *
     * @param group the items of the group
     */
    public void setCurrentGroup(GroundedValue group) {
        // The whole group is read into a new list; later changes to the iterator do not reach the
        // given value.
        List<Item> items = new ArrayList<>();
        SequenceIterator iter = group.iterate();
        Item item;
        while ((item = iter.next()) != null) {
            items.add(item);
        }
        currentGroup = items;
    }

    public void setCurrentGroupingKey(AtomicSequence key) {
        this.currentGroupingKey = key;
    }

    @Override
    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }

    @Override
    public SequenceIterator iterateCurrentGroup() {
        // A copy is iterated, so items appended while the iteration is in progress are not seen by
        // it.
        return new ListIterator.Of<>(new ArrayList<>(currentGroup));
    }

    /**
     * Get the current group as a value
     *
     * @return the items of the current group
     */
    public GroundedValue getCurrentGroup() {
        return SequenceExtent.makeSequenceExtent(currentGroup);
    }

    /**
     * A snapshot is a copy whose group no longer changes when this iterator moves on
     */
    @Override
    @SuppressWarnings("unchecked")
    public ManualGroupIterator getSnapShot(XPathContext context) {
        // The context item, position, group list and grouping key are captured now. Later calls to
        // startNewCurrentGroup or appendToCurrentGroup on this iterator do not change the copy.
        ManualGroupIterator copy = new ManualGroupIterator(current(), position());
        copy.currentGroup = new ArrayList<>(currentGroup);
        copy.currentGroupingKey = currentGroupingKey;
        return copy;
    }
}
