// Stand-in for the engine's static context for free-standing XPath expressions.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;

public class IndependentContext implements net.sf.saxon.expr.StaticContext {

    private final Configuration config;
    private String defaultCollationName;
    private int xPathLanguageLevel = 31;

    public IndependentContext(Configuration config) {
        this.config = config;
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

    public int getXPathLanguageLevel() {
        return xPathLanguageLevel;
    }

    public void setXPathLanguageLevel(int level) {
        this.xPathLanguageLevel = level;
    }

    private String baseURI;
    private net.sf.saxon.om.NodeInfo namespaceElement;
    private final java.util.Map<net.sf.saxon.om.StructuredQName, XPathVariable> variables = new java.util.LinkedHashMap<>();

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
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
}
