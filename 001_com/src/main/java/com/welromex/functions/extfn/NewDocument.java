package com.welromex.functions.extfn;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:new-document() creates a new document node. It takes a single input argument, whose
 * items form the content of the new document.
 */

public class NewDocument extends SystemFunction {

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
        Builder b = context.getController().makeBuilder();
        // The document's base URI is the static base URI of the call, not that of any copied
        // content.
        b.setBaseURI(getStaticBaseUriString());
        ComplexContentOutputter cco = new ComplexContentOutputter(b);
        cco.setSystemId(getStaticBaseUriString());
        // XSLT content rules apply when the items are appended, for example to adjacent text.
        cco.setHostLanguage(HostLanguage.XSLT);
        cco.open();
        // The outputter must be opened and the document started before content is appended;
        // endDocument and close finish the tree the builder returns.
        cco.startDocument(0);
        SequenceTool.supply(arguments[0].iterate(), cco::append);
        cco.endDocument();
        cco.close();
        return b.getCurrentRoot();

    }

}
