package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * The outermost watch of a streamed evaluation (xsl:source-document, a streamed merge source, a
 * streamed query). It holds the inversion of the body; when it is opened, it makes the trigger
 * of the inversion, writing to the outputter of the watch manager, and it passes every call on
 * to that trigger.
 */
public class StreamWatch extends AbstractWatch {

    private final Inversion inversion;
    private final WatchManager watchManager;
    private final XPathContext context;
    /**
     * Null until open. Before then matchesNode and matchesNodesOfKind answer false, and the start,
     * end and item calls must not be made.
     */
    private Trigger trigger;
    private FleetingParentNode anchorNode;

    /**
     * Create a StreamWatch
     *
     * @param inversion    the inversion of the expression to be evaluated against the stream
     * @param watchManager the watch manager, whose outputter receives the results
     * @param context      the dynamic context
     */
    public StreamWatch(Inversion inversion, WatchManager watchManager, XPathContext context) {
        this.inversion = inversion;
        this.watchManager = watchManager;
        this.context = context;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // A new feed is made on each open, and it neither opens nor closes the watch manager's
        // outputter.
        DecomposingFeed out = new DecomposingFeed(watchManager.getOutputter(), context);
        // The trigger is made at open, so settings given to this watch before then are copied onto
        // it below.
        trigger = inversion.getWatch(watchManager, out, context);
        trigger.setPipelineConfiguration(getPipelineConfiguration());
        trigger.setNamespaceResolver(getNamespaceResolver());
        // Without an anchor of its own, the selection is matched beneath the document node
        trigger.setAnchorNode(anchorNode != null ? anchorNode : watchManager.getDocumentNode());
        trigger.open(terminator);
    }

    @Override
    public void setAnchorNode(FleetingParentNode anchor) {
        anchorNode = anchor;
        // An anchor set after open goes straight to the trigger. One set before open is applied in
        // open.
        if (trigger != null) {
            trigger.setAnchorNode(anchor);
        }
    }

    @Override
    public FleetingParentNode getAnchorNode() {
        return anchorNode;
    }

    @Override
    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        return trigger != null && trigger.matchesNode(node, context);
    }

    @Override
    public boolean matchesNodesOfKind(UType kind) {
        return trigger != null && trigger.matchesNodesOfKind(kind);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Calls are passed on unchanged, including a null receiver.
        return trigger.startSelectedParentNode(node, locationId);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        trigger.endSelectedParentNode(locationId);
    }

    @Override
    public void processItem(Item item) throws XPathException {
        trigger.processItem(item);
    }

    @Override
    public void close() throws XPathException {
        // Closing a watch that was never opened does nothing.
        if (trigger != null) {
            trigger.close();
        }
    }
}
