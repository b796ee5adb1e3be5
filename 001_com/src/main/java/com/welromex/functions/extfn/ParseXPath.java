package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * This class implements the saxon:parse-XPath() extension function, which is
 * only supported in SaxonJS: calling it here always raises an error.
 */

public class ParseXPath extends SystemFunction {

    /**
     * Call method to invoke the function
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // These values are computed but unused; the call always fails with SXJS0001.
        Controller controller = context.getController();
        Configuration config = controller.getConfiguration();
        AtomicValue content = (AtomicValue) arguments[0].head();

        throw new XPathException("saxon:parse-XPath() is only supported in SaxonJS", "SXJS0001");
    }

}
