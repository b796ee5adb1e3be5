package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

/**
 * saxon:new-attribute(name, string-value)
 * Create a new attribute with the given name and value
 */

public class NewAttribute extends SystemFunction {

    /**
     * Evaluate the expression
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the evaluation, in the form of a Sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the expression
     */

    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        Orphan orphan = new Orphan(context.getConfiguration());
        orphan.setNodeKind(Type.ATTRIBUTE);
        // The name may be a QName or a lexical QName string; a string prefix is resolved against
        // the static context.
        AtomicValue nameArg = (AtomicValue) arguments[0].head();
        StructuredQName name;
        if (nameArg instanceof QNameValue) {
            name = ((QNameValue) nameArg).getStructuredQName();
        } else {
            String nameString = nameArg.getStringValue();
            name = StructuredQName.fromLexicalQName(nameString, false, true, getRetainedStaticContext());
        }

        String prefix = name.getPrefix();
        String local = name.getLocalPart();
        NamespaceUri uri = name.getNamespaceUri();

        // An unprefixed xmlns would be a namespace declaration, not an attribute.
        if (local.equals("xmlns") && uri.isEmpty()) {
            throw new XPathException("Invalid attribute name: xmlns", "XQDY0044");
        }

        // rules from XQuery constructors
        if (uri.isEmpty() && !prefix.isEmpty()) {
            // An attribute with no namespace cannot carry a prefix, so it is dropped.
            prefix = "";
        }
        if (prefix.equals("xmlns")) {
            // The xmlns prefix is reserved; it is cleared and replaced below if a namespace is
            // present.
            prefix = "";
        }
        if (prefix.isEmpty() && !uri.isEmpty()) {
            // A namespaced attribute needs a prefix, because an unprefixed attribute is never in a
            // namespace; ns0 is the fallback.
            prefix = context.getNamePool().suggestPrefixForURI(uri);
            if (prefix == null) {
                prefix = "ns0";
            }
        }

        // rules from XSLT attribute{}
        boolean isXmlPrefix = uri.equals(NamespaceUri.XML);
        boolean xmlPrefix = "xml".equals(prefix);
        // The xml prefix and the XML namespace must occur together or not at all, in either
        // direction.
        if (isXmlPrefix != xmlPrefix) {
            throw new XPathException("The xml prefix and namespace can only be used together", "XTDE0835");
        }

        name = new StructuredQName(prefix, uri, local);

        orphan.setNodeName(new FingerprintedQName(name, context.getNamePool()));
        Item first = arguments[1].head();
        // An empty value argument gives an attribute with an empty string value.
        orphan.setStringValue(first == null ? EmptyUnicodeString.getInstance() : first.getUnicodeStringValue());
        return orphan;
    }

}
