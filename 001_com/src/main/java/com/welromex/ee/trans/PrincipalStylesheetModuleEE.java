package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.XSLImportSchema;
import net.sf.saxon.style.XSLItemType;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;

public class PrincipalStylesheetModuleEE extends PrincipalStylesheetModule {

    private final Map<Expression, GlobalVariable> indexOfVariablesByInitializer = new HashMap<Expression, GlobalVariable>();

    public PrincipalStylesheetModuleEE(XSLPackage node) throws XPathException {
        super(node);
    }

    /**
    * Import any schemas named on xsl:import-schema declarations.
    *
    * @throws XPathException if any failure occurs processing any of the xs:import-schema
    * declarations at this level
    */

    @Override
    protected void importSchemata() throws XPathException {
        // This first pass only checks for an import-schema declaration, so stylesheets without one
        // never take the configuration lock.
        boolean importsSchemas = false;
        for (ComponentDeclaration decl : topLevel) {
            if (decl.getSourceElement() instanceof XSLImportSchema) {
                importsSchemas = true;
                break;
            }
        }
        if (importsSchemas) {
            // The lock on the shared Configuration serializes schema loading and namespace sealing
            // when several compilations use the same configuration.
            synchronized (getConfiguration()) {
                // Declarations are handled from last to first, so schemas and type aliases are
                // indexed in reverse order of declaration.
                for (int i = topLevel.size() - 1; i >= 0; i--) {
                    ComponentDeclaration decl = topLevel.get(i);
                    if (decl.getSourceElement() instanceof XSLImportSchema) {
                        ((XSLImportSchema) decl.getSourceElement()).readSchema();
                    }
                    if (decl.getSourceElement() instanceof XSLItemType) {
                        ((XSLItemType) decl.getSourceElement()).indexTypeAlias(decl, this);
                    }
                }
                Configuration config = getConfiguration();
                // Sealing is done after every schema of this package is read, so that later
                // changes to these namespaces are shut out for this configuration.
                for (NamespaceUri ns : getStylesheetPackage().getSchemaNamespaces()) {
                    config.sealNamespace(ns);
                }
            }
        }
    }

    /**
     * Check that a declaration marked as streamable is indeed streamable
     *
     * @param aSet the attribute set
     * @throws net.sf.saxon.trans.XPathException if the attribute set is declared streamable but is not streamable
     */
    @Override
    protected void checkStreamability(AttributeSet aSet) throws XPathException {
        List<String> reasons = new ArrayList<String>();
        Expression body = aSet.getBody();
        if (body != null) {
            // The body is analysed against any context item, in a context where the item is known
            // to exist.
            ContextItemStaticInfoEE info = (ContextItemStaticInfoEE)getConfiguration().makeContextItemStaticInfo(AnyItemType.getInstance(), true);
            info.setContainer(aSet);
            PostureAndSweep s1 = Streamability.getStreamability(body, info, reasons);
            // A streamable attribute set must have a grounded body; the reasons collected during
            // analysis are attached to the XTSE3430 error.
            if (s1.getPosture() != Posture.GROUNDED) {
                String message = "Attribute set " + aSet.getObjectName().getDisplayName() +
                        " is declared streamable but is not actually streamable. ";
                for (String s : reasons) {
                    message += "\n    " + s;
                }
                XPathException err = new XPathException(message, "XTSE3430");
                err.setLocator(aSet);
                compileError(err);
            }
        }
    }

    /**
     * Determine whether a variable can be reused instead of creating an equivalent copy
     * @param variable the variable being tested
     * @return true if a reference to the variable can be used wherever an equivalent is required
     */

    private static boolean isVariableReusable(GlobalVariable variable) {
        // Only bodies of fixed, non-parameter globals are shared, since an assignable variable or
        // a supplied parameter could hold a value other than its initializer.
        Expression select = variable.getBody();
        // the initializer must not have the dependency flagged by bit 0x800
        return select != null &&
                !variable.isAssignable() &&
                !(variable instanceof GlobalParam) &&
                (select.getDependencies() & 0x800) == 0;
    }

    /**
     * Add a global variable to the stylesheet, and index it by its initializer if it is reusable.
     *
     * @param variable The variable to be added
     */

    @Override
    public void addGlobalVariable(GlobalVariable variable) {
        super.addGlobalVariable(variable);
        if (isVariableReusable(variable)) {
            // The initializer is the map key, so lookup depends on Expression's equals and
            // hashCode; for a duplicate initializer, the later variable replaces the earlier one.
            indexOfVariablesByInitializer.put(variable.getBody(), variable);
        }
    }

    /**
     * Get a previously added reusable global variable whose initializer is the supplied expression.
     * @param select the select expression of the required variable
     * @return the matching GlobalVariable, or null if there is none
     */

    @Override
    public GlobalVariable getEquivalentVariable(Expression select) {
        // Returns null when no reusable variable with an equal initializer has been added.
        return indexOfVariablesByInitializer.get(select);
    }

}
