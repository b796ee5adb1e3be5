// Stand-in for the engine's element of a stylesheet tree.
package net.sf.saxon.style;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.tree.linked.ElementImpl;

/**
 * Most lookups and expression builders throw UnsupportedOperationException, and errors go into a
 * list while warnings are dropped, unlike Saxon, which reports both.
 */
public abstract class StyleElement extends ElementImpl {

    public enum OnFailure { REPORT_ALWAYS, REPORT_IF_INSTANTIATED }

    private Compilation compilation;
    private XmlProcessingIncident validationError;
    private OnFailure reportingCircumstances;

    public void setCompilation(Compilation compilation) {
        this.compilation = compilation;
    }

    /**
     * Only stores the reason and circumstances; nothing here reports them, unlike Saxon.
     */
    public void setValidationError(XmlProcessingIncident reason, OnFailure circumstances) {
        this.validationError = reason;
        this.reportingCircumstances = circumstances;
    }

    public void processStandardAttributes(NamespaceUri namespace) {
        throw new UnsupportedOperationException("StyleElement.processStandardAttributes");
    }

    public boolean isExtensionNamespace(NamespaceUri uri) {
        throw new UnsupportedOperationException("StyleElement.isExtensionNamespace");
    }

    public boolean isInstruction() {
        return false;
    }

    protected void prepareAttributes() throws net.sf.saxon.trans.XPathException {
    }

    public net.sf.saxon.expr.Expression compile(Compilation compilation, ComponentDeclaration decl)
            throws net.sf.saxon.trans.XPathException {
        return null;
    }

    public String getAttributeValue(String localName) {
        throw new UnsupportedOperationException("StyleElement.getAttributeValue");
    }

    public net.sf.saxon.expr.Expression makeExpression(String expression, int attributeIndex)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("StyleElement.makeExpression");
    }

    public net.sf.saxon.om.StructuredQName makeQName(String lexicalQName, String errorCode)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("StyleElement.makeQName");
    }

    public net.sf.saxon.expr.Expression compileSequenceConstructor(Compilation compilation, ComponentDeclaration decl,
                                                                   boolean includeParams)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("StyleElement.compileSequenceConstructor");
    }

    public void compileError(String message, String errorCode) {
        compileError(new net.sf.saxon.trans.XPathException(message, errorCode));
    }

    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    public void validate(ComponentDeclaration decl) throws net.sf.saxon.trans.XPathException {
    }

    public net.sf.saxon.expr.Expression makeExpression(String expression, net.sf.saxon.om.AttributeInfo att) {
        throw new UnsupportedOperationException("StyleElement.makeExpression");
    }

    protected void checkUnknownAttribute(net.sf.saxon.om.NodeName nc) {
        throw new UnsupportedOperationException("StyleElement.checkUnknownAttribute");
    }

    protected void invalidAttribute(String attributeName, String allowedValues) {
        throw new UnsupportedOperationException("StyleElement.invalidAttribute");
    }

    public net.sf.saxon.s9api.Location allocateLocation() {
        throw new UnsupportedOperationException("StyleElement.allocateLocation");
    }

    public net.sf.saxon.Configuration getConfiguration() {
        return compilation == null ? null : compilation.getConfiguration();
    }

    public net.sf.saxon.expr.PackageData getPackageData() {
        throw new UnsupportedOperationException("StyleElement.getPackageData");
    }

    public net.sf.saxon.expr.Expression typeCheck(String name, net.sf.saxon.expr.Expression exp)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("StyleElement.typeCheck");
    }

    private final java.util.List<net.sf.saxon.trans.XPathException> reportedErrors = new java.util.ArrayList<>();

    public void compileError(net.sf.saxon.trans.XPathException error) {
        reportedErrors.add(error);
    }

    public net.sf.saxon.expr.StaticContext getStaticContext() {
        throw new UnsupportedOperationException("StyleElement.getStaticContext");
    }

    public net.sf.saxon.expr.Expression makeAttributeValueTemplate(String expression, net.sf.saxon.om.AttributeInfo att) {
        throw new UnsupportedOperationException("StyleElement.makeAttributeValueTemplate");
    }

    public net.sf.saxon.expr.parser.RetainedStaticContext makeRetainedStaticContext() {
        throw new UnsupportedOperationException("StyleElement.makeRetainedStaticContext");
    }

    protected void checkEmpty() {
        if (hasChildNodes()) {
            compileError("Element must be empty", "XTSE0260");
        }
    }

    public void compileError(String message) {
        compileError(message, "XTSE0010");
    }

    public NamespaceUri getDefaultXPathNamespace() {
        throw new UnsupportedOperationException("StyleElement.getDefaultXPathNamespace");
    }

    protected void reportAbsence(String attribute) {
        compileError("Element must have an @" + attribute + " attribute", "XTSE0010");
    }

    public Compilation getCompilation() {
        return compilation;
    }

    public void issueWarning(String message, String errorCode) {
    }
}
