package com.welromex.ee.stream.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * A document or element node in a streamed document. The node is seen at the moment its start event
 * is read; its content has not been read, so all that is known of the content is whether it has any.
 */
public abstract class FleetingParentNode extends FleetingNode {

    /**
     * False until setHasChildren is called, so a node never reported as having children answers
     * false.
     */
    private boolean hasChildren = false;

    /**
     * Record whether the node has children, as reported with its start event
     *
     * @param hasChildren true if the node has at least one child
     */
    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    @Override
    public boolean hasChildNodes() {
        // Only the flag is consulted, because the children themselves have not yet been read.
        return hasChildren;
    }

    /**
     * Send the start event of this node (startDocument or startElement) to a receiver
     *
     * @param out the receiver
     * @throws XPathException if the receiver fails
     */
    public abstract void notify(Receiver out) throws XPathException;
}
