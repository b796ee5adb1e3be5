package com.welromex.ee.update;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

/**
 * A "put" action
 */
public class PutAction extends PendingUpdateAction {

    /**
     * This tree is only serialized, never modified.
     */
    private final NodeInfo node;
    private final String outputUri;

    /**
     * Matches the phase that PendingUpdateListImpl.apply() runs after the attribute pass.
     */
    public static final int PHASE = 6;

    /**
     * Constructor
     *
     * @param node      the source node to be serialized
     * @param outputUri the URI of the place to put it
     */

    public PutAction(NodeInfo node, String outputUri) {
        this.node = node;
        this.outputUri = outputUri;
    }

    /**
     * The affected-root set is left unchanged, since writing a document does not alter any tree.
     */
    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet) throws XPathException {
        // Uses the executable's primary serialization properties, not per-call settings.
        Result result = new StreamResult(outputUri);
        Properties props = context.getController()
                .getExecutable().getPrimarySerializationProperties().getProperties();
        QueryResult.serialize(node, result, props);
    }

    /**
     * Get the target node of the action, that is to say, the node to be serialized.
     *
     * @return the target node
     */
    @Override
    public NodeInfo getTargetNode() {
        return node;
    }

    /**
     * Ask in what XQuery Update "phase" the action should be applied
     *
     * @return the phase; put actions are applied last
     */
    @Override
    public int getApplyPhase() {
        return PHASE;
    }
}
