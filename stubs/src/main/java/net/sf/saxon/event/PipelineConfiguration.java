// Stand-in for the engine's pipeline configuration: the settings shared by the receivers of a pipeline.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.s9api.HostLanguage;

public class PipelineConfiguration {

    private final Configuration configuration;
    private Controller controller;
    private ErrorReporter errorReporter;
    private HostLanguage hostLanguage;

    public PipelineConfiguration(Configuration config) {
        this.configuration = config;
    }

    public PipelineConfiguration(PipelineConfiguration p) {
        this.configuration = p.configuration;
        this.controller = p.controller;
        this.errorReporter = p.errorReporter;
        this.hostLanguage = p.hostLanguage;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public void setErrorReporter(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    public HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(HostLanguage hostLanguage) {
        this.hostLanguage = hostLanguage;
    }

    private net.sf.saxon.expr.XPathContext xpathContext;

    public void setXPathContext(net.sf.saxon.expr.XPathContext context) {
        this.xpathContext = context;
    }

    public net.sf.saxon.expr.XPathContext getXPathContext() {
        return xpathContext;
    }
}
