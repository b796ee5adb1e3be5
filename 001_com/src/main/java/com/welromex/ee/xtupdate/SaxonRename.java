/*
 * Compiles saxon:rename into a RenameExpression that gives the nodes chosen by select the name
 * computed by the to expression. Attribute parsing, type checking and the saxon:update containment
 * check follow the same steps as saxon:change, and compile also passes the instruction's in-scope
 * namespaces and default XPath namespace along with the two expressions.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.RenameExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * Compiled form of a saxon:rename instruction
 * The <code>to</code> attribute must be present; <code>select</code> defaults to the context item.
 */

public class SaxonRename extends ExtensionInstruction {


    private Expression select;
    /**
     * Expression from the to attribute; null when the attribute is missing, which reportAbsence
     * has flagged.
     */
    private Expression newName;


    @Override
    protected boolean mayContainSequenceConstructor() {
        // No body is allowed: the new name comes only from the to attribute.
        return false;
    }

    @Override
    protected void prepareAttributes() {
        String selectAtt = null;
        String toAtt = null;

        for (AttributeInfo att : attributes()) {

            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();
            String value = att.getValue();
            if (name.equals("select")) {
                selectAtt = value;
                select = makeExpression(selectAtt, att);
            } else if (name.equals("to")) {
                toAtt = value;
                newName = makeExpression(toAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }

        // With no select attribute the context item is renamed, with a location allocated for
        // error reporting.
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
        if (toAtt == null) {
            reportAbsence("to");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(2, "saxon:rename", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        newName = typeCheck("to", newName);
        SaxonUpdate.checkContainment(this);
    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl)
            throws XPathException {
        // The namespaces are those in scope on this stylesheet element at compile time, not those
        // of the document being updated.
        return new RenameExpression(select, newName, getAllNamespaces(), getDefaultXPathNamespace(), true);
    }

}
