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
        this.hostLanguage = p.hostLanguage;
        this.parseOptions = p.parseOptions;
        this.errorReporter = p.errorReporter;
        this.recoverFromValidationErrors = p.recoverFromValidationErrors;
        this.components.putAll(p.components);
    }

    private net.sf.saxon.lib.ParseOptions parseOptions = new net.sf.saxon.lib.ParseOptions();
    private ErrorReporter errorReporter;
    private boolean recoverFromValidationErrors;

    public net.sf.saxon.lib.ParseOptions getParseOptions() {
        return parseOptions;
    }

    public void setParseOptions(net.sf.saxon.lib.ParseOptions options) {
        this.parseOptions = options;
    }

    public void setUseXsiSchemaLocation(boolean use) {
        this.parseOptions = parseOptions.withUseXsiSchemaLocation(use);
    }

    public boolean isRecoverFromValidationErrors() {
        return recoverFromValidationErrors;
    }

    public void setRecoverFromValidationErrors(boolean recover) {
        this.recoverFromValidationErrors = recover;
    }

    public boolean isXSLT() {
        return hostLanguage == net.sf.saxon.s9api.HostLanguage.XSLT;
    }

    public void setErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    private net.sf.saxon.s9api.HostLanguage hostLanguage = net.sf.saxon.s9api.HostLanguage.XSLT;

    public net.sf.saxon.s9api.HostLanguage getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(net.sf.saxon.s9api.HostLanguage language) {
        this.hostLanguage = language;
    }

    private java.util.function.Function<net.sf.saxon.om.NodeInfo, Object> copyInformee;

    public void setCopyInformee(java.util.function.Function<net.sf.saxon.om.NodeInfo, Object> informee) {
        this.copyInformee = informee;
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


    private net.sf.saxon.expr.XPathContext xpathContext;

    public void setXPathContext(net.sf.saxon.expr.XPathContext context) {
        this.xpathContext = context;
    }

    private final java.util.Map<String, Object> components = new java.util.HashMap<>();

    public void setComponent(String name, Object value) {
        components.put(name, value);
    }

    public Object getComponent(String name) {
        return components.get(name);
    }
}
