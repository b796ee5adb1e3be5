package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.SinkOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The SinkFeed is used where no output is required: everything it receives is discarded.
 */

public class SinkFeed extends ItemFeed {

    public SinkFeed(XPathContext context) {
        // Events sent downstream go to a SinkOutputter and are discarded as well.
        super(new SinkOutputter(), context, true);
    }

    /**
     * super.open() is not called, so nothing downstream is opened.
     */
    @Override
    public void open(Terminator terminator) throws XPathException {
        // no action
    }



    @Override
    public void append(Item item) throws XPathException {
        // no action
    }

    /**
     * Ask if this ItemReceiver handles append(), that is, whether it overrides the method
     *
     * @return true
     */

    @Override
    public boolean handlesAppend() {
        // This returns true because append() is overridden, even though the override does nothing.
        return true;
    }


}
