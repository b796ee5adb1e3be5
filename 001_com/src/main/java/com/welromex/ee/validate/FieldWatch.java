package com.welromex.ee.validate;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.PatternWatch;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A FieldWatch handles a single field of a keyref, key, or unique declaration in a schema. It is
 * passed a pattern selecting the field, and it creates
 * a FieldChecker that serves as a receiver for all events that have
 * to be considered for this identity constraint. The events are treated as notifications for a single
 * element in the selected node-set, so any events not relating to this element in the node-set are ignored.
 * For each node in the selected node-set, a FieldChecker object is created.
 */


public class FieldWatch extends PatternWatch {

    private final SelectorWatch parentWatch;
    private final AtomicSequence[] currentRow;
    private final int column;

    /**
     * Create a FieldWatch for validating an identity constraint
     *
     * @param parentWatch  the object monitoring the selector path for the constraint
     * @param selection    the path selecting the field
     * @param currentRow   the array in which the field values are accumulating
     * @param column       the index number of the field within the key being accumulated
     */

    public FieldWatch(SelectorWatch parentWatch, Pattern selection, AtomicSequence[] currentRow, int column) {
        this.parentWatch = parentWatch;
        setSelection(selection);
        this.currentRow = currentRow;
        this.column = column;
    }

    @Override
    public FieldChecker startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // A new checker is created for each selected element, so no depth or buffer state carries
        // over from one selected node to the next.
        FieldChecker fc = new FieldChecker(parentWatch, getSelection(), currentRow, column);
        fc.setPipelineConfiguration(getPipelineConfiguration());
        fc.setNamespaceResolver(getNamespaceResolver());
        return fc;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws ValidationException {
        // no action
    }

    /**
     * Notify a selected attribute.
     */

    @Override
    public void processItem(Item item) throws XPathException {
        // the selected node is an attribute
        FieldChecker fc = new FieldChecker(parentWatch, getSelection(), currentRow, column);
        fc.setPipelineConfiguration(getPipelineConfiguration());
        fc.setNamespaceResolver(getNamespaceResolver());
        // An attribute has no events of its own, so its value is recorded right away and no
        // location is passed.
        fc.notifySelectedAttribute((FleetingNode)item, Loc.NONE);

    }


}
