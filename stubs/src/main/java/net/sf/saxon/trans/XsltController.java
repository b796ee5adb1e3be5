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

    private final java.util.Map<net.sf.saxon.om.StructuredQName, Integer> messageCounters = new java.util.HashMap<>();
    private final java.util.Set<net.sf.saxon.om.DocumentKey> unavailableOutputDestinations = new java.util.HashSet<>();

    public java.util.Map<net.sf.saxon.om.StructuredQName, Integer> getMessageCounters() {
        return messageCounters;
    }

    public void removeUnavailableOutputDestination(net.sf.saxon.om.DocumentKey uri) {
        unavailableOutputDestinations.remove(uri);
    }

    public void setApplyFunctionConversionRulesToExternalVariables(boolean apply) {
        throw new UnsupportedOperationException("XsltController.setApplyFunctionConversionRulesToExternalVariables");
    }

    public void applyTemplates(net.sf.saxon.om.Sequence source, net.sf.saxon.event.Receiver out) throws XPathException {
        // Throws here, whereas Saxon's controller runs the transformation from the source and
        // writes the result to out.
        throw new UnsupportedOperationException("XsltController.applyTemplates");
    }

    private String baseOutputURI;
    private net.sf.saxon.om.Item globalContextItem;

    public void setBaseOutputURI(String uri) {
        this.baseOutputURI = uri;
    }

    public String getBaseOutputURI() {
        return baseOutputURI;
    }

    public void setGlobalContextItem(net.sf.saxon.om.Item contextItem) throws XPathException {
        this.globalContextItem = contextItem;
    }
}
