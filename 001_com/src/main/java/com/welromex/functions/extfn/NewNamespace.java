/*
 * Creates a parentless namespace node. Its name is the prefix from the first argument and its
 * string value comes from the second argument. A name that is not an NCName is rejected with
 * FORG0001 before any name or value is set.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.StringTool;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * This class implements the (Saxon-EE) extension function saxon:new-namespace()
 */

public class NewNamespace extends SystemFunction {

    public NewNamespace() {}

    public NodeInfo call(final XPathContext context, Sequence[] arguments) throws XPathException {
        final Orphan node = new Orphan(context.getConfiguration());
        node.setNodeKind((short)Type.NAMESPACE);
        String name = arguments[0].head().getStringValue();
        // A name such as "a:b" fails here because it contains a colon.
        if (!NameChecker.isValidNCName(StringTool.codePoints(name))) {
            throw new XPathException("Name of namespace node must be a valid NCName: " + name, "FORG0001");
        }
        // The node name has no prefix and no namespace URI, only the supplied local part.
        node.setNodeName(new FingerprintedQName("", NamespaceUri.NULL, name));
        final UnicodeString value = arguments[1].head().getUnicodeStringValue();
        node.setStringValue(value);        
        return node;
    }
}
