/*
 * Computes the nodes reachable from one origin node by repeatedly applying a step function and
 * returns them in document order; an empty origin gives an empty result. The search runs
 * breadth-first: each layer holds only nodes not yet found, the next layer comes from applying the
 * step to each of them, and the loop stops when a layer is empty. The origin appears only if the
 * step leads back to it.
 */
package com.welromex.functions.qt4;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.IteratorWrapper;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

public class TransitiveClosure extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo origin = (NodeInfo)arguments[0].head();
        if (origin == null) {
            return EmptySequence.getInstance();
        }
        FunctionItem step = (FunctionItem)arguments[1].head();
        Sequence[] stepArgs = new Sequence[1];

        Set<NodeInfo> startSet = new HashSet<NodeInfo>();
        startSet.add(origin);
        Set<NodeInfo> resultSet = new HashSet<NodeInfo>();

        // Work through the list one level at a time.
        while (true) {
            Set<NodeInfo> thisSet = new HashSet<NodeInfo>();
            // Process the nodes in this layer one at a time.
            for (NodeInfo node : startSet) {
                stepArgs[0] = node;
                SequenceIterator stepResult = step.call(context, stepArgs).iterate();
                NodeInfo resultNode;
                while ((resultNode = (NodeInfo)stepResult.next()) != null) {
                    // Skipping nodes already found means no node is expanded twice, which ends the
                    // loop on cycles: with steps a→b and b→a the layers are {b}, {a}, then empty.
                    if (resultSet.contains(resultNode) == false) {
                        thisSet.add(resultNode);
                    }
                }
            }

            if (thisSet.isEmpty()) {
                // No new nodes found: done
                break;
            } else {
                resultSet.addAll(thisSet);
                startSet = thisSet;
            }
        }

        // Return all the results in document order.
        SequenceIterator resultIter = new IteratorWrapper(resultSet.iterator());
        // A HashSet gives no useful order, so the results are sorted into document order here.
        DocumentOrderIterator sortedIter = new DocumentOrderIterator(resultIter, new GlobalOrderComparer());
        return SequenceExtent.from(sortedIter);
    }

}
