package com.welromex.ee.stream.om;

import java.util.List;

import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;

/**
 * Iterates the attributes of a streamed element in attribute-map order, building a fresh attribute
 * node for each one.
 */
public final class AttributeIterator implements AxisIterator, LookaheadIterator {

    private final FleetingElementNode element;
    private final List<AttributeInfo> attributeList;
    private int position;

    public AttributeIterator(FleetingElementNode element, AttributeMap attributes) {
        this.element = element;
        // The list is taken once here; position indexes into it from 0 up to its size.
        this.attributeList = attributes.asList();
        this.position = 0;
    }


    @Override
    public boolean supportsHasNext() {
        return true;
    }

    /**
     * Test whether there are any more items in the sequence
     *
     * @return true if there are more items
     */
    @Override
    public boolean hasNext() {
        return position < attributeList.size();
    }

    /**
     * Get the next item in the sequence
     *
     * @return the next item, or null if there are no more items.
     */
    @Override
    public NodeInfo next() {
        // Once the list is used up, every further call returns null and position stays at the
        // size.
        if (hasNext()) {
            AttributeInfo info = attributeList.get(position++);
            return element.makeAttributeNode(info);
        }
        return null;
    }
}
