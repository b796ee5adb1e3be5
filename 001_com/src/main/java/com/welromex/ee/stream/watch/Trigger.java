package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * A Trigger is a pattern watch that passes every selected node to an {@link ItemFeed}, the action:
 * selected parent nodes are notified to the feed at their start and end, and selected leaf nodes
 * are appended to it as items. Opening and closing the trigger opens and closes the action.
 */
public class Trigger extends PatternWatch {

    private final ItemFeed action;
    private final XPathContext context;

    /**
     * Create a trigger
     *
     * @param selection the pattern selecting the nodes of interest
     * @param action    the feed to which selected nodes are passed
     * @param context   the dynamic context
     */
    public Trigger(Pattern selection, ItemFeed action, XPathContext context) {
        // The pattern is set here so that it is in place before the trigger is matched against any
        // node.
        setSelection(selection);
        this.action = action;
        this.context = context;
    }

    /**
     * Get the feed to which selected nodes are passed
     *
     * @return the action feed
     */
    public ItemFeed getAction() {
        return action;
    }

    public XPathContext getContext() {
        return context;
    }

    /**
     * Ask whether the selection of this trigger is the current group of an enclosing
     * for-each-group, in which case every member of the group, not just the first, is selected.
     *
     * @return true if the pattern matches the current group
     */
    public boolean isMatchCurrentGroup() {
        return getSelection().matchesCurrentGroup();
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // Only the action is opened. The trigger's pipeline configuration and namespace resolver
        // are not passed to it.
        action.open(terminator);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // a feed that has already failed receives no further events
        if (action.hasFailed()) {
            // Null skips the content of the node.
            return null;
        }
        return action.startSelectedParentNode(node, locationId);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // If the action fails between a start and its end, the end is not passed on.
        if (!action.hasFailed()) {
            action.endSelectedParentNode(locationId);
        }
    }

    @Override
    public void processItem(Item item) throws XPathException {
        if (!action.hasFailed()) {
            action.append(item);
        }
    }

    @Override
    public void close() throws XPathException {
        // Close is passed on even when the action has failed.
        action.close();
    }
}
