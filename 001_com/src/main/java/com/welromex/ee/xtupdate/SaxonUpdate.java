/*
 * Compiles saxon:update, which applies its body to copies of the nodes chosen by select rather
 * than to those nodes themselves. compile builds a CopyOf marked for update and wraps it in a
 * ForEach whose action is a CopyModifyExpression running the body with each copy as the context
 * item. The static checkContainment is what saxon:change, saxon:insert, saxon:rename and
 * saxon:replace call from validate to make sure they sit inside a saxon:update.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.CopyModifyExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLChoose;
import net.sf.saxon.style.XSLForEach;
import net.sf.saxon.style.XSLIf;
import net.sf.saxon.style.XSLOtherwise;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;

/**
 * Compiled form of a saxon:update instruction
 */

public class SaxonUpdate extends ExtensionInstruction {

    /**
     * Nodes to copy and update; the context item when select is absent.
     */
    private Expression select;


    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() {
        String selectAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();
            String value = att.getValue();
            if (name.equals("select")) {
                selectAtt = value;
                select = makeExpression(selectAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }

        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // This instruction does not call checkContainment itself; only the nested update
        // instructions do.
        getConfiguration().checkLicensedFeature(2, "saxon:modify", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl)
            throws XPathException {
        // If the body yields no expression, an empty sequence takes its place so the
        // CopyModifyExpression always has an action.
        Expression action = compileSequenceConstructor(exec, decl, true);
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        // Inside the ForEach the ContextItemExpression refers to the current copy, so the action
        // runs once per copied node.
        CopyModifyExpression exp = new CopyModifyExpression(
                action,
                new ContextItemExpression(),
                4);
        // Marked for update so the ForEach works on copies; e.g. a select matching three items
        // yields three copies, each modified in turn.
        CopyOf copy = new CopyOf(select, true, 4, null, false);
        copy.setCopyForUpdate(true);
        return new ForEach(copy, exp);
    }

    /**
     * Check that a given expression is contained within a saxon:update
     *
     * @param child the expression to be tested
     * @throws XPathException if no saxon:update element is found as an ancestor of the given expression, allowing
     *                        only xsl:if, xsl:for-each, xsl:choose, xsl:when, and xsl:otherwise to intervene.
     */
    public static void checkContainment(StyleElement child) throws XPathException {
        // Walks up from the child's parent until an ancestor is neither saxon:update nor one of
        // the five allowed XSL wrappers.
        NodeInfo s = child;
        while (true) {
            // At the root getParent returns null, which matches no instanceof test, so the walk
            // stops and the error is reported.
            s = s.getParent();
            if (s instanceof SaxonUpdate) {
                return;
            } else if (s instanceof XSLIf || s instanceof XSLChoose || s instanceof XSLWhen || s instanceof XSLOtherwise || s instanceof XSLForEach) {
                continue;
            }
            break;
        }
        // Reached only when the walk stopped without finding saxon:update, e.g. for saxon:rename
        // placed directly in an xsl:template.
        child.compileError("The " + child.getDisplayName() + " instruction must be contained within saxon:update; " +
                "only xsl:if, xsl:choose, and xsl:for-each may intervene");
    }

}
