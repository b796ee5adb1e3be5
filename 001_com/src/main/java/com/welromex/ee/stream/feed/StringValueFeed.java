package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * A StringValueFeed is used in streaming execution to compute the string value of the items it receives.
 */

public class StringValueFeed extends AbsorptionFeed {

    public StringValueFeed(ItemFeed result, XPathContext context) {
        super(result, context);
    }

    @Override
    protected PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        // The pending item is numbered by the current count of values ready for output, not by
        // sequenceNr.
        return new PendingStringValue(valuesReadyToBeOutput.size(), node);
    }

    @Override
    protected Sequence processGroundedItem(Item item) throws XPathException {
        // A grounded item gives its string value as xs:string without being atomized.
        return new StringValue(item.getUnicodeStringValue());
    }


    /**
     * Method called at the end of an expressionFeed, which is not necessarily the end of the ItemFeed.
     *
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */
    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            // This closes the next outputter directly and does not call super.close(). After a
            // failure nothing is closed.
            getNextOutputter().close();
        }
    }

    /**
     * Inner class to do the gathering of the string value of a node
     */

    private static class PendingStringValue extends PendingItem {

        public UnicodeBuilder buffer = new UnicodeBuilder();
        public FleetingParentNode node;

        public PendingStringValue(int sequence, FleetingParentNode node) {
            super(sequence);
            this.node = node;
        }

        @Override
        public Receiver getGatherer() {
            return new StringValueGatherer(buffer);
        }

        @Override
        public Sequence deliver() {
            // The result is an xs:string of all gathered character data, or a zero-length string
            // if none arrived.
            return new StringValue(buffer.toUnicodeString());
        }

        @Override
        public void rollback() {
            buffer.clear();
        }

    }

}
