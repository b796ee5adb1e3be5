// Stand-in for the engine's principal stylesheet module.
package net.sf.saxon.style;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.RuleManager;

/**
 * getEquivalentVariable always returns null, importSchemata and checkStreamability do nothing, and
 * the package and rule manager stay null, unlike Saxon.
 */
public class PrincipalStylesheetModule {
    private final XSLPackage sourceElement;
    protected List<ComponentDeclaration> topLevel = new ArrayList<>();
    private final List<GlobalVariable> globalVariables = new ArrayList<>();
    private StylesheetPackage stylesheetPackage;
    private RuleManager ruleManager;

    public PrincipalStylesheetModule(XSLPackage sourceElement) throws XPathException {
        this.sourceElement = sourceElement;
    }

    public Configuration getConfiguration() {
        return sourceElement.getConfiguration();
    }

    public StylesheetPackage getStylesheetPackage() {
        return stylesheetPackage;
    }

    public RuleManager getRuleManager() {
        return ruleManager;
    }

    protected void importSchemata() throws XPathException {
    }

    protected void checkStreamability(AttributeSet aSet) throws XPathException {
    }

    public void addGlobalVariable(GlobalVariable variable) {
        globalVariables.add(variable);
    }

    public GlobalVariable getEquivalentVariable(Expression select) {
        return null;
    }

    protected void compileError(XPathException error) throws XPathException {
        throw error;
    }
}
