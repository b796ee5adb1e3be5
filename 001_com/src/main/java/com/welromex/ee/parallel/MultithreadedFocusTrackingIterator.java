/*
 * Makes a focus-tracking iterator usable when items are pulled from several threads. Every
 * state-reading or advancing method is synchronized on the instance and delegates to the
 * superclass, so one thread's next() cannot interleave with another's current() or position().
 */
package com.welromex.ee.parallel;

import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeTest;

/**
 * This class is used when the data is pulled asynchronously, for example for
 * saxon:for-each-thread().
 * */
public class MultithreadedFocusTrackingIterator extends FocusTrackingIterator {


    public MultithreadedFocusTrackingIterator(SequenceIterator base)  {
        super(base);
    }

    @Override
    public synchronized SequenceIterator getUnderlyingIterator() {
        return super.getUnderlyingIterator();
    }

    @Override
    public synchronized Item next() {
        return super.next();
    }

    @Override
    public synchronized Item current() {
        return super.current();
    }

    @Override
    public synchronized int position() {
        return super.position();
    }

    /**
     * Length support is reported unconditionally, whatever the base iterator offers, so callers
     * may go straight to getLength.
     */
    @Override
    public boolean supportsGetLength() {
        return true;
    }

    @Override
    public synchronized int getLength() {
        return super.getLength();
    }


    @Override
    public synchronized boolean hasNext() {
        return super.hasNext();
    }

    /**
     * The grounded value is built by SequenceTool from this iterator itself while this instance's
     * lock is held.
     */
    @Override
    public synchronized GroundedValue materialize() {
        return SequenceTool.toGroundedValue(this);
    }

    @Override
    public synchronized GroundedValue getResidue() {
        return super.getResidue();
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public synchronized int getSiblingPosition(NodeInfo node, NodeTest nodeTest, int allSiblings) {
        return super.getSiblingPosition(node, nodeTest, allSiblings);
    }


}
