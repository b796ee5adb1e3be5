package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A KeySelectorWatch is a SelectorWatch for an identity constraint of type key or uniqueness.
 * In addition to the checks made by the superclass, it passes each identity-value tuple found
 * to any RefSelectorWatch that refers to this constraint.
 */

public class KeySelectorWatch extends SelectorWatch {


    private final List<RefSelectorWatch> keyrefs = new ArrayList<>(4);


    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        super(checker, uniqueConstraint);
    }

    /**
     * Register a SelectorWatch for a KeyRef constraint that refers to this particular constraint
     *
     * @param watch the RefSelectorWatch to be added
     */

    public void addKeyRef(RefSelectorWatch watch) {
        keyrefs.add(watch);
    }

    /**
     * Notify an identity-value tuple that has been found. It is checked by the superclass, and
     * at the same time offered to any RefSelectorWatch that has registered interest in this KeySelectorWatch
     * @param currentRow   the identity-value tuple
     * @param isTarget     true if this is one of the target nodes for the constraint
     * @param locationId location of the source node, used for diagnostics
     */

    @Override
    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget, Location locationId) throws XPathException {
        // The tuple is checked for uniqueness first, then passed to each keyref, in the order they
        // were registered.
        super.checkRow(currentRow, isTarget, locationId);
        for (RefSelectorWatch watch : keyrefs) {
            // Every row found is passed on, whether or not it is a target, with its location for
            // keyref diagnostics.
            watch.notifyActualKey(currentRow, locationId);
        }
    }
}
