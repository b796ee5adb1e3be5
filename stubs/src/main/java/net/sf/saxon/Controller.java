// Stand-in for the engine's controller of one evaluation: configuration and user data.
package net.sf.saxon;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContextMajor;

public class Controller {

    private final Configuration config;
    private final Map<String, Object> userData = new HashMap<>();
    private final int implicitTimezone = OffsetDateTime.now().getOffset().getTotalSeconds() / 60;

    private net.sf.saxon.om.Item globalContextItem;

    public void setGlobalContextItem(net.sf.saxon.om.Item item) throws net.sf.saxon.trans.XPathException {
        this.globalContextItem = item;
    }

    /**
     * Discards the warning; the library's controller passes it to its error reporter.
     */
    public void warning(String message, String errorCode, net.sf.saxon.s9api.Location location) {
    }

    public net.sf.saxon.om.Item getGlobalContextItem() {
        return globalContextItem;
    }

    private String defaultCollection;

    public void setDefaultCollection(String uri) {
        this.defaultCollection = uri;
    }

    public Controller(Configuration config) {
        this.config = config;
    }

    private final net.sf.saxon.expr.instruct.Bindery bindery = new net.sf.saxon.expr.instruct.Bindery();

    public net.sf.saxon.expr.instruct.Bindery getBindery() {
        return bindery;
    }

    public int getImplicitTimezone() {
        return implicitTimezone;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }

    public Object getUserData(String key, String name) {
        return userData.get(key + " " + name);
    }

    public void setUserData(String key, String name, Object data) {
        userData.put(key + " " + name, data);
    }

    /**
     * Always null here, even after the two-argument constructor stores an executable; the library
     * returns that executable.
     */
    public net.sf.saxon.expr.instruct.Executable getExecutable() {
        return null;
    }

    public String getBaseOutputURI() {
        return null;
    }

    public net.sf.saxon.event.Builder makeBuilder() {
        throw new UnsupportedOperationException("Controller.makeBuilder");
    }

    public net.sf.saxon.event.PipelineConfiguration makePipelineConfiguration() {
        net.sf.saxon.event.PipelineConfiguration pipe = new net.sf.saxon.event.PipelineConfiguration(getConfiguration());
        pipe.setController(this);
        return pipe;
    }

    /**
     * Null here, where the library returns the controller's error reporter.
     */
    public net.sf.saxon.lib.ErrorReporter getErrorReporter() {
        return null;
    }

    private final net.sf.saxon.om.DocumentPool documentPool = new net.sf.saxon.om.DocumentPool();

    public net.sf.saxon.om.DocumentPool getDocumentPool() {
        return documentPool;
    }

    public net.sf.saxon.om.FocusIterator makeFocusTracker(net.sf.saxon.om.SequenceIterator iter, boolean multithreaded) {
        return new net.sf.saxon.om.FocusTrackingIterator(iter);
    }

    private net.sf.saxon.expr.instruct.Executable executable;

    public Controller(Configuration config, net.sf.saxon.expr.instruct.Executable executable) {
        this(config);
        this.executable = executable;
    }

    private net.sf.saxon.om.TreeModel treeModel = net.sf.saxon.om.TreeModel.TINY_TREE;

    public net.sf.saxon.om.TreeModel getModel() {
        return treeModel;
    }

    public void setModel(net.sf.saxon.om.TreeModel model) {
        this.treeModel = model;
    }

    private net.sf.saxon.lib.TraceListener traceListener;

    /**
     * Never assigned in this stub, so this gives null and isTracing gives false; the library
     * allows a trace listener to be set.
     */
    public net.sf.saxon.lib.TraceListener getTraceListener() {
        return traceListener;
    }

    public void reportFatalError(net.sf.saxon.trans.XPathException err) {
    }

    private net.sf.saxon.expr.parser.PathMap pathMapForDocumentProjection;

    public void setUseDocumentProjection(net.sf.saxon.expr.parser.PathMap pathMap) {
        this.pathMapForDocumentProjection = pathMap;
    }

    public boolean isTracing() {
        return getTraceListener() != null;
    }

    private net.sf.saxon.lib.Logger traceFunctionDestination;

    public net.sf.saxon.lib.Logger getTraceFunctionDestination() {
        return traceFunctionDestination;
    }

    public net.sf.saxon.expr.instruct.Bindery getBindery(net.sf.saxon.expr.PackageData pack) {
        return getBindery();
    }
}
