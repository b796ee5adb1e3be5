/*
 * Creates a parentless text node whose string value is taken from the first item of the argument.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * This class implements the (Saxon-EE) extension function saxon:new-text()
 */

public class NewText extends SystemFunction {

    public NewText() {}

    public NodeInfo call(final XPathContext context, Sequence[] arguments) throws XPathException {
        final Orphan node = new Orphan(context.getConfiguration());
        node.setNodeKind((short)Type.TEXT);
        final Item first = arguments[0].head();
        // An empty argument gives a text node with an empty string value instead of failing on a
        // null item.
        final UnicodeString text = first == null ? EmptyUnicodeString.getInstance() : first.getUnicodeStringValue();
        node.setStringValue(text);
        return node;
    }
}
