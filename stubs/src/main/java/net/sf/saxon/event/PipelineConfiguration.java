// Stand-in for the engine's pipeline configuration: the settings shared by the receivers of a pipeline.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.lib.ErrorReporter;

public class PipelineConfiguration {

    private final Configuration configuration;
    private Controller controller;

    public PipelineConfiguration(Configuration config) {
        this.configuration = config;
    }

    public PipelineConfiguration(PipelineConfiguration p) {
        this.configuration = p.configuration;
        this.controller = p.controller;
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
        return null;
    }

    private net.sf.saxon.expr.XPathContext xpathContext;

    public void setXPathContext(net.sf.saxon.expr.XPathContext context) {
        this.xpathContext = context;
    }
}
