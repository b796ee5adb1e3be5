/*
 * Document node of a streamed tree whose nodes are built once and cannot be revisited; it serves
 * as its own TreeInfo, so every node reaches the configuration, name pool and system ID through
 * it. Each node attached with setParent takes its number from allocateNodeNumber here, and those
 * numbers drive document-order comparison and generated IDs. Comments and processing instructions
 * seen before any element can be buffered and later replayed once to a Receiver. The configuration
 * must be set before name lookups, because getNamePool dereferences it directly.
 */
package com.welromex.ee.stream.om;

import com.welromex.ee.stream.watch.MultiAccumulatorWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Durability;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the document node in a tree where nodes are "fleeting", which means they cannot be
 * revisited. This is used by the streaming implementation.
 */

public class FleetingDocumentNode extends FleetingParentNode implements TreeInfo {

    private Configuration config;
    private final long documentNumber;
    private String systemId;
    /**
     * Starts at 1 while the document's own node number stays at the default 0, so comparing node
     * numbers places each attached node after the document.
     */
    private int lastNodeNumber = 1;
    private HashMap<String, Object> userData;
    /*@Nullable*/ private Map<String, String[]> unparsedEntities;
    private List<NodeInfo> initialCommentsAndProcessingInstructions;
    private SpaceStrippingRule spaceStrippingRule = NoElementsSpaceStrippingRule.getInstance();
    private MultiAccumulatorWatch multiAccumulatorWatch;

    /**
     * Create a document node with a given document number
     */

    public FleetingDocumentNode(long docNr) {
        setNodeKind(Type.DOCUMENT);
        // Nodes copy their parent's root in setParent, so pointing root at this makes every
        // descendant share this document.
        root = this;
        // System ID and base URI start as an empty string rather than null.
        setSystemId("");
        this.documentNumber = docNr;
        setHasChildren(true);
    }

    @Override
    public NodeInfo getRootNode() {
        return this;
    }

    @Override
    public TreeInfo getTreeInfo() {
        return this;
    }

    protected int allocateNodeNumber() {
        // Post-increment hands out 1, then 2, and so on, so the order of setParent calls becomes
        // the document order used by compareOrder.
        return lastNodeNumber++;
    }

    @Override
    public long getDocumentNumber() {
        return this.documentNumber;
    }

    @Override
    public Durability getDurability() {
        return Durability.FLEETING;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public void setUnparsedEntity(String name, String systemID, String publicID)
            throws XPathException {
        if (unparsedEntities == null) {
            unparsedEntities = new HashMap<>();
        }
        // A repeated name replaces the earlier entry; index 0 holds the system ID and index 1 the
        // public ID.
        unparsedEntities.put(name, new String[]{systemID, publicID});
    }

    public void captureInitialCommentOrProcessingInstruction(NodeInfo node) {
        if (initialCommentsAndProcessingInstructions == null) {
            initialCommentsAndProcessingInstructions = new ArrayList<>(4);
        }
        initialCommentsAndProcessingInstructions.add(node);
    }

    /**
     * Writes each buffered node to the receiver in the order it was captured.
     */
    public void copyInitialCommentsAndProcessingInstructions(Receiver out) throws XPathException {
        if (initialCommentsAndProcessingInstructions != null) {
            for (NodeInfo node : initialCommentsAndProcessingInstructions) {
                switch (node.getNodeKind()) {
                    case Type.PROCESSING_INSTRUCTION:
                        out.processingInstruction(node.getLocalPart(), node.getUnicodeStringValue(), Loc.NONE, 0);
                        break;
                    case Type.COMMENT:
                        out.comment(node.getUnicodeStringValue(), Loc.NONE, 0);
                        break;
                    default:
                        // Only processing instructions and comments are expected here; any other
                        // captured kind fails when replayed.
                        throw new IllegalStateException();
                }
            }
        }
        // Cleared after replay, so a second call writes nothing.
        initialCommentsAndProcessingInstructions = null;
    }

    /**
     * Get the element with a given ID (always null)
     */

    @Override
    public NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    /**
     * Atomize the node
     */

    @Override
    public AtomicSequence atomize() throws XPathException {
        // Yields untypedAtomic from the string value, which throws UnsupportedOperationException
        // if no string value was set.
        return StringValue.makeUntypedAtomic(getUnicodeStringValue());
    }

    @Override
    public Iterator<String> getUnparsedEntityNames() {
        // No entity was ever registered, so an empty iterator is returned rather than null.
        if (unparsedEntities == null) {
            Collection<String> e = Collections.emptyList();
            return e.iterator();
        } else {
            return unparsedEntities.keySet().iterator();
        }
    }

    @Override
    public String[] getUnparsedEntity(String name) {
        if (unparsedEntities == null) {
            return null;
        }
        return unparsedEntities.get(name);
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the name pool used by the nodes in this document
     *
     * @return the name pool
     */

    @Override
    public NamePool getNamePool() {
        // Throws NullPointerException if setConfiguration has not been called.
        return config.getNamePool();
    }

    /**
     * Copy this node to a given outputter (not supported)
     */

    @Override
    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        throw new UnsupportedOperationException("copy() is not supported in streaming mode for document nodes");
    }

    /**
     * Get the System ID of the root of this tree. <br>
     */

    /*@Nullable*/
    @Override
    public String getSystemId() {
        return systemId;
    }


    @Override
    public String getBaseURI() {
        // Returns the system ID unchanged; no separate base URI is kept.
        return systemId;
    }

    public void setMultiAccumulatorWatch(MultiAccumulatorWatch multiWatch) {
        this.multiAccumulatorWatch = multiWatch;
    }

    public MultiAccumulatorWatch getMultiAccumulatorWatch() {
        return multiAccumulatorWatch;
    }

    @Override
    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        this.spaceStrippingRule = rule;
    }

    @Override
    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    @Override
    public void setUserData(String key, Object value) {
        if (userData == null) {
            userData = new HashMap<String, Object>(4);
        }
        // A null value deletes the key, so getUserData then answers null just as for a key never
        // set.
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    /*@Nullable*/
    @Override
    public Object getUserData(String key) {
        if (userData == null) {
            return null;
        } else {
            return userData.get(key);
        }
    }


    @Override
    public void notify(Receiver out) throws XPathException {
        // Emits only the start-document event; no children or end event are sent from here.
        out.startDocument(0);
    }
}
