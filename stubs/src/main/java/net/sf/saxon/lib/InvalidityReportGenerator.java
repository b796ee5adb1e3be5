// Stand-in for the engine's invalidity report generator.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;

public class InvalidityReportGenerator extends StandardInvalidityHandler {

    public static final NamespaceUri REPORT_NS = NamespaceUri.of("urn:x-validation-report");

    public InvalidityReportGenerator(Configuration config) {
        super(config);
    }

    public void setSystemId(String id) {
    }

    public void setSchemaName(String name) {
    }

    /**
     * Always 0 in this stub, and the setters around it ignore their arguments. Saxon counts the
     * invalidities it is given.
     */
    public int getErrorCount() {
        return 0;
    }

    public int getWarningCount() {
        return 0;
    }

    public void setXsdVersion(String version) {
    }

    public void createMetaData() throws XPathException {
    }
}

