// Stand-in for the engine's document-order comparer that also orders nodes of different documents.
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class GlobalOrderComparer implements ItemOrderComparer {

    @Override
    public int compare(Item a, Item b) {
        return ((NodeInfo) a).compareOrder((NodeInfo) b);
    }

    private static final GlobalOrderComparer instance = new GlobalOrderComparer();

    public static GlobalOrderComparer getInstance() {
        return instance;
    }
}
