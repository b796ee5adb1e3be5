// Stand-in for the engine's expression presenter.
package net.sf.saxon.trace;

public class ExpressionPresenter {

    private final java.util.ArrayDeque<String> elementStack = new java.util.ArrayDeque<>();
    private String childRole;
    private net.sf.saxon.Configuration config;
    private net.sf.saxon.event.Receiver receiver;
    private ExportOptions options = new ExportOptions();
    private net.sf.saxon.om.NamespaceUri defaultNamespace;
    private final java.util.Map<String, net.sf.saxon.om.NamespaceUri> namespaces = new java.util.LinkedHashMap<>();

    public static class ExportOptions {
        public String target = "";
        public int targetVersion = 0;
        public net.sf.saxon.style.StylesheetPackage rootPackage;
        public java.util.Map<net.sf.saxon.expr.Component, Integer> componentMap;
        public java.util.Map<net.sf.saxon.style.StylesheetPackage, Integer> packageMap;
        public boolean suppressStaticContext = false;
    }

    public static String getNamespacesAsString(net.sf.saxon.om.NamespaceMap namespaces, boolean includeDefault) {
        StringBuilder sb = new StringBuilder();
        for (net.sf.saxon.om.NamespaceBinding binding : namespaces) {
            if (!includeDefault && binding.getPrefix().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(binding.getPrefix()).append('=').append(binding.getNamespaceUri());
        }
        return sb.toString();
    }

    public ExpressionPresenter() {
    }

    public ExpressionPresenter(net.sf.saxon.Configuration config, net.sf.saxon.event.Receiver receiver) {
        this.config = config;
        this.receiver = receiver;
    }

    /**
     * The checksum flag is ignored here, and nothing is written to the receiver.
     */
    public void init(net.sf.saxon.Configuration config, net.sf.saxon.event.Receiver receiver, boolean checksum) {
        this.config = config;
        this.receiver = receiver;
    }

    public void init(net.sf.saxon.Configuration config, javax.xml.transform.stream.StreamResult out, boolean checksum) {
        throw new UnsupportedOperationException("ExpressionPresenter.init");
    }

    public void setOptions(ExportOptions options) {
        this.options = options;
    }

    public ExportOptions getOptions() {
        return options;
    }

    public void setDefaultNamespace(net.sf.saxon.om.NamespaceUri uri) {
        this.defaultNamespace = uri;
    }

    public void namespace(String prefix, net.sf.saxon.om.NamespaceUri uri) {
        namespaces.put(prefix, uri);
    }

    public void emitAttribute(String name, net.sf.saxon.om.StructuredQName value) {
        emitAttribute(name, value.getEQName());
    }

    /**
     * Does nothing in this stub, unlike Saxon, which closes the output.
     */
    public void close() {
    }

    public int startElement(String name, net.sf.saxon.expr.Expression expr) {
        return startElement(name);
    }

    public int startElement(String name) {
        elementStack.push(name);
        return elementStack.size();
    }

    public int endElement() {
        elementStack.pop();
        return elementStack.size();
    }

    /**
     * Discards the attribute in this stub, whereas Saxon writes it to the output; only the element
     * depth from startElement and endElement is tracked.
     */
    public void emitAttribute(String name, String value) {
    }

    public void setChildRole(String role) {
        this.childRole = role;
    }
}
