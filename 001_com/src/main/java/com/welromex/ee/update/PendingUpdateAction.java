package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract class representing a pending update action.
 *
 * A {@code PendingUpdateAction} is waiting for somebody to call the
 * {@link #apply} method. That will cause the update action to be performed.
 */

public abstract class PendingUpdateAction {

    /**
     * This stays null until setOriginator is called. InsertExpression sets it to the expression
     * that queued the action.
     */
    Expression originator;

    public void setOriginator(Expression originator) {
        this.originator = originator;
    }

    public Expression getOriginator() {
        return originator;
    }

    /**
     * Carry out the update operation
     *
     * @param context the dynamic context
     * @param affectedRootSet a set to which the roots of any trees that have been changed
     *                        by the update must be added
     * @throws XPathException if there is an error during the update (e.g. attempting to
     *                        update a read-only node; duplicate names)
     */

    public abstract void apply(/*@NotNull*/ XPathContext context, Set<MutableNodeInfo> affectedRootSet)
            throws XPathException;

    /**
     * Get the node that is the target of this pending update action
     *
     * @return the target node
     */

    /*@Nullable*/
    public abstract NodeInfo getTargetNode();

    /**
     * Get the application phase for this action. This is an integer that is used to sequence
     * the application of different kinds of update operation.
     *
     * @return an integer indicating the application phase
     */

    public abstract int getApplyPhase();

    /**
     * If the name is a {@link NameOfNode}, replace it with an equivalent {@link FingerprintedQName}
     * that no longer depends on the original node. Other names are returned unchanged.
     *
     * @param name an original Saxon AST NodeName object
     * @return a NodeName with the same prefix, URI, local part and (if any) fingerprint
     */

    protected NodeName fixNodeName(NodeName name) {
        // A NameOfNode reads its parts from a node, so it is replaced by a FingerprintedQName
        // built from copies of those parts.
        if (name instanceof NameOfNode) {
            // The fingerprint is carried over only when the original has one, so none is invented
            // for a name without it.
            if (name.hasFingerprint()) {
                return new FingerprintedQName(name.getPrefix(), name.getNamespaceUri(), name.getLocalPart(),
                        name.getFingerprint());
            } else {
                return new FingerprintedQName(name.getPrefix(), name.getNamespaceUri(), name.getLocalPart());
            }
        } else {
            return name;
        }
    }

}
