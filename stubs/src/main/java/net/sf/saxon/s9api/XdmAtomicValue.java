// Stand-in for the engine's atomic value.
package net.sf.saxon.s9api;

import net.sf.saxon.om.Item;

public class XdmAtomicValue extends XdmItem {

    XdmAtomicValue(Item item) {
        super(item);
    }
}
