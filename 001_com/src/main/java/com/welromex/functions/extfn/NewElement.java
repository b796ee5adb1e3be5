/*
 * Builds one new element in a fresh tree and returns the builder's current root. Element, content
 * and close events pass through a ComplexContentOutputter into a builder made by the controller.
 * The element name comes from the first argument, and the content comes from the items of the
 * second argument. The static base URI serves as both the base URI and the system ID of the new
 * tree.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

/**
 * This class implements the (Saxon-EE) extension function saxon:new-element(QName, content)
 */

public class NewElement extends SystemFunction {

    public NodeInfo call(final XPathContext c, Sequence[] arguments) throws XPathException {
        final Builder builder = c.getController().makeBuilder();
        builder.setBaseURI(getStaticBaseUriString());
        final ComplexContentOutputter cco = new ComplexContentOutputter(builder);
        cco.setSystemId(getStaticBaseUriString());
        cco.setHostLanguage(HostLanguage.XSLT);
        // The outputter is opened before the first event and closed after endElement, and the
        // calls below keep that bracket order.
        cco.open();
        AtomicValue nameArg = (AtomicValue) arguments[0].head();
        QNameValue name;
        // A QNameValue name is used as it stands. Any other atomic value is read as a lexical
        // QName such as "p:item", with its prefix resolved against the static context retained for
        // this call.
        if (nameArg instanceof QNameValue) {
            name = (QNameValue)nameArg;
        } else {
            String s = nameArg.getStringValue();
            StructuredQName q = StructuredQName.fromLexicalQName(s, false, true, getRetainedStaticContext());
            name = new QNameValue(q, BuiltInAtomicType.QNAME);
        }
        // The element is annotated as Untyped and has no source location.
        cco.startElement(
                new FingerprintedQName(name.getStructuredQName(), c.getNamePool()),
                Untyped.getInstance(), Loc.NONE, 0);
        // Each item of the second argument is appended in turn as element content, so an empty
        // sequence gives an empty element.
        SequenceTool.supply(arguments[1].iterate(), cco::append);
        cco.endElement();
        cco.close();
        return builder.getCurrentRoot();
    }
}
