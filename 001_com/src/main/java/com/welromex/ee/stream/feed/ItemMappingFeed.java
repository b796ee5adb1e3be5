package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A ItemMappingFeed applies a function to every item in a sequence
 */

public class ItemMappingFeed extends GroundedItemFeed {

    /**
     * Maps each item to an item, or to null, which drops it.
     */
    private final ItemMappingFunction function;

    /**
     * Records, for each open selected node, whether its start was forwarded to the result feed.
     */
    private final Deque<Boolean> forwardedStarts = new ArrayDeque<>();


    public ItemMappingFeed(Expression expr, ItemFeed result, XPathContext context, ItemMappingFunction function) {
        super(expr, result, context);
        this.function = function;
    }

    /**
     * Begin the processing of a subtree of this feed's input. This method is called when an item selected
     * by the feed is encountered. This method may itself return a Receiver to be used for receiving the
     * content of the node, in which case events associated with the content of the node will be sent directly
     * to the Receiver provided, rather than going to the ItemFeed.
     *
     * @param node       the node to which the ItemFeed responds.
     * @param locationId A representation of the location of the expression in the Expression Tree
     * @return either null, or a Receiver to be used for receiving the content of the selected node.
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (!hasFailed()) {
            Item mapped = null;
            try {
                // If dynamicError returns normally because a try/catch feed took the error, mapped
                // stays null and nothing is forwarded.
                mapped = function.mapItem(node);
            } catch (XPathException err) {
                dynamicError(err);
            }
            if (mapped != null) {
                // A selected node has to map to another streamed parent node so that its following
                // content events still describe that node. Any other result is an AssertionError.
                if (mapped instanceof FleetingParentNode) {
                    Receiver receiver = getResultFeed().startSelectedParentNode((FleetingParentNode) mapped, locationId);
                    forwardedStarts.push(Boolean.TRUE);
                    return receiver;
                } else {
                    throw new AssertionError("Item mapping feed must map events to events");
                }
            }
        }
        forwardedStarts.push(Boolean.FALSE);
        return null;
    }

    /**
     * End a subtree of this feed's input. This method is called when the subtree has been processed
     * whether or not a Receiver is provided for the sub-tree.
     *
     * @param locationId the location of the result expression in the Expression Tree.
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        Boolean forwarded = forwardedStarts.poll();
        if (!hasFailed() && Boolean.TRUE.equals(forwarded)) {
            getResultFeed().endSelectedParentNode(locationId);
        }
    }


    /**
     * Output an item (atomic value or node) to the sequence, after applying the mapping function to it.
     * If the function returns null, nothing is output.
     *
     * @param item the item to be appended to the sequence
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void append(Item item) throws XPathException {
        if (!hasFailed()) {
            Item mapped = null;
            try {
                // Same handling as for selected nodes: a handled error leaves mapped null.
                mapped = function.mapItem(item);
            } catch (XPathException err) {
                dynamicError(err);
            }
            // A null result means the item is dropped.
            if (mapped != null) {
                getResultFeed().append(mapped);
            }
        }
    }

    /**
     * Signal the end of the output. For an event-based implementation, this is an opportunity flush out
     * any pending events.
     *
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            super.close();
        }
    }

}
