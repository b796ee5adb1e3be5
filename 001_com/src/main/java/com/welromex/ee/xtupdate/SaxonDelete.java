package com.welromex.ee.xtupdate;

import com.welromex.ee.update.DeleteExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * Compiled form of a saxon:delete instruction
 * The <code>select</code> attribute defaults to the context item.
 */

public class SaxonDelete extends ExtensionInstruction {

    /**
     * Set in prepareAttributes, then replaced by its type-checked form in validate; compile wraps
     * whatever it holds at that point.
     */
    private Expression select;

    @Override
    protected boolean mayContainSequenceConstructor() {
        // The nodes to delete come only from the select attribute, so no body is allowed.
        return false;
    }

    @Override
    protected void prepareAttributes() {
        // Stays null only when no select attribute was seen, which is what triggers the
        // context-item default below.
        String selectAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();
            // Only an unprefixed select is recognised, since matching is on display name.
            if (name.equals("select")) {
                selectAtt = att.getValue();
                select = makeExpression(selectAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }

        // A missing select defaults to the context item, with its own location.
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // The licence check comes before type checking, so an unlicensed use fails before select
        // is examined.
        getConfiguration().checkLicensedFeature(2, "saxon:delete", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        // Fails at compile time unless an enclosing saxon:update is found.
        SaxonUpdate.checkContainment(this);
    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl)
            throws XPathException {
        // Each node selected is deleted from the copy being updated.
        return new DeleteExpression(select);
    }

}
