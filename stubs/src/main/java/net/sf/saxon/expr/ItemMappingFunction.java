// Stand-in for the engine's one-item-to-one-item mapping (null drops the item).
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface ItemMappingFunction {

    Item mapItem(Item item) throws XPathException;
}
