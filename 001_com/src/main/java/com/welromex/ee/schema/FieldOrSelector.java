/*
 * Holds the parts shared by a selector and a field of an identity constraint: the XPath source
 * text, its compiled expression, an optional pattern form, and the namespace context and default
 * namespace used to read names in that text. Callers fill these in through the setters and read
 * them back later.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.Pattern;

/**
 * This abstract class represents one of the two types of XPath expression found within an
 * identity constraint: either the selector or a field
 */
public abstract class FieldOrSelector extends SchemaStructure {

    private String xpath;
    /**
     * Protected so a subclass can replace the compiled expression in place, as IdentityField does
     * after simplifying and optimizing it.
     */
    protected Expression selectExpression;

    private Pattern selection;
    private NamespaceResolver namespaceContext;
    private NamespaceUri xpathDefaultNamespace;

    public String getXPath() {
        return xpath;
    }

    public Pattern getSelection() {
        return selection;
    }

    public Expression getSelectExpression() {
        return selectExpression;
    }

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public void setSelectExpression(Expression selectExpression) {
        this.selectExpression = selectExpression;
    }

    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setXPathDefaultNamespace(NamespaceUri uri) {
        this.xpathDefaultNamespace = uri;
    }

    public NamespaceUri getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

}
