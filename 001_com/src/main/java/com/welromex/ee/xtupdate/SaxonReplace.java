/*
 * Compiles saxon:replace into a ReplaceNodeExpression that puts the result of the instruction's
 * body in place of the nodes chosen by select. Only the select attribute is accepted; it defaults
 * to the context item, and validate requires a saxon:update ancestor.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.ReplaceNodeExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * Compiled form of a saxon:replace element in the stylesheet. <br>
 * The <code>select</code> attribute defaults to the context item.
 */

public class SaxonReplace extends ExtensionInstruction {

    private Expression select;

    @Override
    protected boolean mayContainSequenceConstructor() {
        // The body holds the replacement content, so one is allowed.
        return true;
    }

    @Override
    protected void prepareAttributes() {
        String selectAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();
            if (name.equals("select")) {
                selectAtt = att.getValue();
                select = makeExpression(selectAtt, att);
            } else {
                // Any attribute other than select, including to or position, goes to
                // checkUnknownAttribute.
                checkUnknownAttribute(attName);
            }
        }

        // Null means select was absent, so the context item is the node replaced.
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(2, "saxon:replace", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        SaxonUpdate.checkContainment(this);
    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl)
            throws XPathException {
        // The compiled body becomes the replacement content for the selected nodes.
        Expression content = compileSequenceConstructor(exec, decl, false);
        return new ReplaceNodeExpression(select, content, 3, true);
    }

}
