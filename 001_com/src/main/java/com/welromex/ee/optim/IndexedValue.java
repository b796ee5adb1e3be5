package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class IndexedValue extends SearchableValue {

    /**
     * Parallel to indexes: entry i of this list is served by entry i of that list. One index may
     * appear under several equal use expressions.
     */
    private final List<Expression> indexedExpressions = new ArrayList<>(3);
    private final List<MultiIndex> indexes = new ArrayList<>(3);
    private Set<NodeInfo> distinctNodes;

    /**
     * Create an IndexedValue holding the items of the base sequence, without any indexes yet created.
     * Indexes are created on demand when items are searched for.
     * @param array an array holding the items in the sequence from which the IndexedValue is created
     * @param end the index of the end of the list of items
     */
    IndexedValue(Item[] array, int end) {
        // Only the first end entries of the array are items of the sequence.
        value = array;
        this.end = end;
    }

    @Override
    public SequenceIterator findItems(Expression use, SequenceIterator values, boolean convertUntypedToOther, AtomicComparer comparer, XPathContext context) throws XPathException {
        // Look for an existing index that covers this predicate
        MultiIndex index = null;
        // The two lists are read and changed only under this object's lock; the search itself runs
        // outside it.
        synchronized (this) {
            // look first for a match on identity
            for (int i = 0; i < indexedExpressions.size(); i++) {
                Expression si = indexedExpressions.get(i);
                if (si == use) {
                    index = indexes.get(i);
                    break;
                }
            }
            if (index == null) {
                // look next for a match on equality
                for (int i = 0; i < indexedExpressions.size(); i++) {
                    Expression si = indexedExpressions.get(i);
                    if (si.isEqual(use)) {
                        index = indexes.get(i);
                        // The new use object is recorded against the same index, so later calls
                        // with it are found by identity.
                        indexedExpressions.add(use);
                        indexes.add(index);
                        break;
                    }
                }
            }
            if (index == null) {
                // If none found, create a new one
                index = new MultiIndex(this);
                indexedExpressions.add(use);
                indexes.add(index);
            }
        }

        return index.findItems(use, values, convertUntypedToOther, comparer.getCollator(), context);
    }


    @Override
    public synchronized boolean containsNode(NodeInfo sought) {
        // The set is built on the first call and holds only the node items; atomic items are
        // skipped.
        if (distinctNodes == null) {
            distinctNodes = new HashSet<>();
            SequenceIterator iter = iterate();
            Item it;
            while ((it = iter.next()) != null) {
                if (it instanceof NodeInfo) {
                    distinctNodes.add((NodeInfo)it);
                }
            }
        }
        return distinctNodes.contains(sought);

    }


}
