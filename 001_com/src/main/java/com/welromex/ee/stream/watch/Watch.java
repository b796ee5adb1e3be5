package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * A Watch is registered with the {@link WatchManager} to be told about the nodes of a streamed
 * document that it selects. The watch manager offers every node to every registered watch; when a
 * parent node (document or element) matches, {@link #startSelectedParentNode} is called at its start
 * and {@link #endSelectedParentNode} at its end, and when a leaf node (attribute, text, comment,
 * processing instruction) matches, {@link #processItem} is called.
 */
public interface Watch {

    /**
     * Must be set before open, because MultiAccumulatorWatch and StreamWatch copy it onto the
     * watches they hold when they are opened.
     */
    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    /**
     * Set the resolver for namespace prefixes used by the watch, normally the watch manager, which
     * knows the in-scope namespaces of the current element
     *
     * @param resolver the namespace resolver
     */
    void setNamespaceResolver(NamespaceResolver resolver);

    /**
     * Like the pipeline configuration, this must be set before open, when composite watches copy
     * it onto the watches they hold.
     */
    NamespaceResolver getNamespaceResolver();

    /**
     * Set the node to which the selection of the watch is relative. Nodes outside the subtree
     * rooted at the anchor node are not selected.
     *
     * @param anchor the anchor node
     */
    void setAnchorNode(FleetingParentNode anchor);

    /**
     * Null when no anchor has been set. A pattern watch then matches its pattern without one, and
     * a StreamWatch gives its trigger the document node instead.
     */
    FleetingParentNode getAnchorNode();

    /**
     * Ask whether the watch selects a given node
     *
     * @param node    the node just started (or, for leaf nodes, just read)
     * @param context the dynamic context for evaluating the selection
     * @return true if the node is selected
     * @throws XPathException if a dynamic error occurs while matching
     */
    boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException;

    /**
     * Ask whether the watch can select nodes of a given kind. The watch manager only builds nodes
     * for text and attributes when some watch can select them.
     *
     * @param kind the node kind
     * @return true if nodes of this kind can be selected
     */
    boolean matchesNodesOfKind(UType kind);

    /**
     * Called when the watch is registered, before any node is offered to it
     *
     * @param terminator the object used to end the processing of the stream early
     * @throws XPathException if a dynamic error occurs
     */
    void open(Terminator terminator) throws XPathException;

    /**
     * Notify the start of a selected document or element node
     *
     * @param node       the selected node
     * @param locationId the location of the node in the source
     * @return a Receiver to which the events making up the content of the node are to be sent, or null
     * @throws XPathException if a dynamic error occurs
     */
    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * Notify the end of the selected document or element node most recently started
     *
     * @param locationId the location of the end of the node
     * @throws XPathException if a dynamic error occurs
     */
    void endSelectedParentNode(Location locationId) throws XPathException;

    /**
     * Notify a selected node that has no children: attribute, text, comment or processing instruction
     *
     * @param item the selected node
     * @throws XPathException if a dynamic error occurs
     */
    void processItem(Item item) throws XPathException;

    /**
     * Called when the watch is no longer needed
     *
     * @throws XPathException if a dynamic error occurs
     */
    void close() throws XPathException;
}
