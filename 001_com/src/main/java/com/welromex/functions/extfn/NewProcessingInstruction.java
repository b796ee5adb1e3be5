/*
 * Creates a parentless processing-instruction node from a target name and optional content. The
 * target must be an NCName and must not be "xml" in any mix of case, and both failures raise
 * XTDE0890. The content is cleaned so that it cannot contain the PI terminator.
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
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * This class implements the (Saxon-EE) extension function saxon:new-processing-instruction()
 */

public class NewProcessingInstruction extends SystemFunction {

    public NewProcessingInstruction() {}

    public NodeInfo call(final XPathContext context, Sequence[] arguments) throws XPathException {
        final Orphan node = new Orphan(context.getConfiguration());
        node.setNodeKind((short)Type.PROCESSING_INSTRUCTION);
        String name = arguments[0].head().getStringValue();

        if (!NameChecker.isValidNCName(StringTool.codePoints(name))) {
            throw new XPathException("Name of processing instruction must be a valid NCName: " + name, "XTDE0890");
        }
        // The comparison ignores case, so "XmL" or "XML" is rejected while "xml-stylesheet" is
        // accepted.
        if (name.equalsIgnoreCase("xml")) {
            throw new XPathException("Name of processing instruction must must not match [Xx][Mm][Ll]: " + name, "XTDE0890");
        }
        // An empty second argument gives an empty-string content.
        StringValue first = (StringValue)arguments[1].head();
        String value = (first == null ? "" : first.getStringValue());
        // Replace any occurrence of "?>" by "? >" in the content of the PI
        value = value.replace("?>", "? >");

        // The target is stored as a local name with no prefix or namespace.
        node.setNodeName(new FingerprintedQName("", NamespaceUri.NULL, name));
        node.setStringValue(StringView.tidy(value));
        return node;
    }
}
