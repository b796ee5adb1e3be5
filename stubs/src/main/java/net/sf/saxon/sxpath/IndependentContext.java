// Stand-in for the engine's static context for free-standing XPath expressions.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;

public class IndependentContext implements XPathStaticContext {

    private final Configuration config;
    private String defaultCollationName;
    private int xPathLanguageLevel = 31;

    public interface WarningHandler {
        void warning(String message, String errorCode, net.sf.saxon.s9api.Location location);
    }

    private WarningHandler warningHandler;
    private boolean schemaAware;

    public IndependentContext(Configuration config) {
        this.config = config;
    }

    public void setWarningHandler(WarningHandler handler) {
        this.warningHandler = handler;
    }

    public void setWarningHandler(java.util.function.BiConsumer<String, net.sf.saxon.s9api.Location> handler) {
        this.warningHandler = (message, errorCode, location) -> handler.accept(message, location);
    }

    private boolean backwardsCompatible;

    public void setBackwardsCompatibilityMode(boolean compatible) {
        this.backwardsCompatible = compatible;
    }

    public boolean isInBackwardsCompatibleMode() {
        return backwardsCompatible;
    }

    private final java.util.Map<String, net.sf.saxon.om.NamespaceUri> declaredNamespaces = new java.util.HashMap<>();

    public void declareNamespace(String prefix, net.sf.saxon.om.NamespaceUri uri) {
        declaredNamespaces.put(prefix, uri);
    }

    public void setSchemaAware(boolean schemaAware) {
        this.schemaAware = schemaAware;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    @Override
    public Configuration getConfiguration() {
        return config;
    }

    public String getDefaultCollationName() {
        return defaultCollationName;
    }

    public void setDefaultCollationName(String name) {
        this.defaultCollationName = name;
    }

    /**
     * Nothing in this stub reads this level back, unlike Saxon, where it selects the XPath version
     * the parser accepts.
     */
    public void setXPathLanguageLevel(int level) {
        this.xPathLanguageLevel = level;
    }

    private String baseURI;
    private net.sf.saxon.om.NodeInfo namespaceElement;
    private final java.util.Map<net.sf.saxon.om.StructuredQName, XPathVariable> variables = new java.util.LinkedHashMap<>();

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    @Override
    public String getStaticBaseURI() {
        return getBaseURI();
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setNamespaces(net.sf.saxon.om.NodeInfo element) {
        this.namespaceElement = element;
    }

    public XPathVariable declareVariable(String namespace, String localName) {
        net.sf.saxon.om.StructuredQName name =
                new net.sf.saxon.om.StructuredQName("", net.sf.saxon.om.NamespaceUri.of(namespace), localName);
        // Existing names return their earlier variable, but no slot number is assigned, so every
        // variable keeps slot 0; Saxon gives each new variable the next slot.
        return variables.computeIfAbsent(name, XPathVariable::make);
    }

    private net.sf.saxon.expr.PackageData packageData;

    @Override
    public net.sf.saxon.expr.PackageData getPackageData() {
        if (packageData == null) {
            packageData = new net.sf.saxon.expr.PackageData(getConfiguration());
        }
        return packageData;
    }

    private net.sf.saxon.functions.FunctionLibrary functionLibrary;
    private net.sf.saxon.om.NamespaceResolver namespaceResolver;
    private net.sf.saxon.om.NamespaceUri defaultElementNamespace = net.sf.saxon.om.NamespaceUri.NULL;
    private net.sf.saxon.type.ItemType requiredContextItemType;
    private boolean contextItemParentless;
    private net.sf.saxon.s9api.Location containingLocation;

    public void setFunctionLibrary(net.sf.saxon.functions.FunctionLibrary lib) {
        this.functionLibrary = lib;
    }

    @Override
    public net.sf.saxon.functions.FunctionLibrary getFunctionLibrary() {
        return functionLibrary;
    }

    public void setNamespaceResolver(net.sf.saxon.om.NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    @Override
    public net.sf.saxon.om.NamespaceResolver getNamespaceResolver() {
        // Gives only what setNamespaceResolver stored, or null; prefixes from declareNamespace and
        // setNamespaces are not consulted here, unlike Saxon, which resolves them through this
        // context.
        return namespaceResolver;
    }

    public void setDefaultElementNamespace(net.sf.saxon.om.NamespaceUri uri) {
        this.defaultElementNamespace = uri;
    }

    @Override
    public net.sf.saxon.om.NamespaceUri getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public XPathVariable declareVariable(net.sf.saxon.om.NamespaceUri namespace, String localName) {
        return declareVariable(new net.sf.saxon.om.StructuredQName("", namespace, localName));
    }

    public XPathVariable declareVariable(net.sf.saxon.om.StructuredQName qName) {
        return variables.computeIfAbsent(qName, XPathVariable::make);
    }

    public void setRequiredContextItemType(net.sf.saxon.type.ItemType type) {
        this.requiredContextItemType = type;
    }

    public net.sf.saxon.type.ItemType getRequiredContextItemType() {
        return requiredContextItemType;
    }

    public void setContextItemParentless(boolean parentless) {
        this.contextItemParentless = parentless;
    }

    public void setContainingLocation(net.sf.saxon.s9api.Location location) {
        this.containingLocation = location;
    }

    @Override
    public net.sf.saxon.s9api.Location getContainingLocation() {
        return containingLocation == null ? net.sf.saxon.expr.parser.Loc.NONE : containingLocation;
    }

    public net.sf.saxon.expr.instruct.Executable getExecutable() {
        return null;
    }

    public net.sf.saxon.expr.RetainedStaticContext makeRetainedStaticContext() {
        // Throws in this stub, whereas Saxon builds a retained static context from these settings.
        throw new UnsupportedOperationException("IndependentContext.makeRetainedStaticContext");
    }
}
