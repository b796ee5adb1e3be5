/*
 * Builds an xs:QName with an empty prefix from the trimmed argument, which is either a braced-URI
 * form or a bare local name. Only the local part is checked as an NCName; the URI is taken as
 * written. A missing closing brace or a bad local part raises FOCA0002.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;

/**
 * saxon:EQName(): makes an xs:QName from a string in the form Q{uri}local, or from a plain
 * local name in no namespace.
 */
public class EQName extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        if (arguments[0].head() == null) {
            return EmptySequence.getInstance();
        }
        String in = arguments[0].head().getStringValue().trim();
        String uri = "";
        String local = in;
        if (in.startsWith("Q{")) {
            int close = in.indexOf('}');
            if (close < 0) {
                throw new XPathException("Invalid EQName '" + in + "': no closing brace", "FOCA0002");
            }
            uri = in.substring(2, close);
            local = in.substring(close + 1);
        }
        // This also rejects a lexical QName such as "p:a", since a colon is not allowed in an
        // NCName.
        if (!NameChecker.isValidNCName(local)) {
            throw new XPathException("Invalid EQName '" + in + "': local part is not an NCName", "FOCA0002");
        }
        return new QNameValue(new StructuredQName("", NamespaceUri.of(uri), local), BuiltInAtomicType.QNAME);
    }
}
