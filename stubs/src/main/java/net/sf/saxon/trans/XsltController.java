// Stand-in for the engine's controller of an XSLT transformation.
package net.sf.saxon.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.instruct.GlobalParameterSet;

public class XsltController extends Controller {

    public XsltController(Configuration config) {
        super(config);
    }

    public void initializeController(GlobalParameterSet params) throws XPathException {
        throw new UnsupportedOperationException("XsltController.initializeController");
    }
}
