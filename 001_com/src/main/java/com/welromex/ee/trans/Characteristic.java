package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * An expression can be decomposed into a number of conditions. This object represents one of these
 * conditions (without the comparand)
 */
public abstract class Characteristic {

    public final int getSlotNumber() {
        return slotNumber;
    }

    final public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    /**
     * Each Characteristic is allocated a slot number, used to index any per-execution state that needs
     * to be kept. Each Characteristic is notionally a piece of general computation that can be computed for
     * any input node; this makes it possible to do the computation once, and save it in the slot for use
     * in any rule.
     */

    int slotNumber;

    /**
     * Returns the value preconditions are tested against, for example a BooleanValue for ancestor
     * tests or an IntSet of collation-key hashes for comparison operands.
     */
    public abstract Object evaluate(XPathContext context) throws XPathException;
}
