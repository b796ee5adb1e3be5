// Stand-in for the engine's comparer of items (nodes) by document order.
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.Item;

public interface ItemOrderComparer {

    int compare(Item a, Item b);
}
