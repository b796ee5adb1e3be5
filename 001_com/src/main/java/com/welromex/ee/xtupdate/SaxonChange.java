/*
 * Compiles the saxon:change extension instruction into a ReplaceValueExpression. prepareAttributes
 * parses select and to, validate type-checks both and requires an enclosing saxon:update, and
 * compile pairs the two expressions. The instruction has no body, so the new value comes only from
 * the to expression.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.ReplaceValueExpression;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * Compiled form of a saxon:change instruction
 * The <code>to</code> attribute must be present; <code>select</code> defaults to the context item.
 */

public class SaxonChange extends ExtensionInstruction {


    /**
     * Nodes whose values are replaced; set to a context-item expression when select is absent.
     */
    private Expression select;
    /**
     * Parsed from the to attribute; stays null when it is missing, a case reportAbsence flags.
     */
    private Expression newValue;


    @Override
    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    @Override
    protected void prepareAttributes() {
        String selectAtt = null;
        String toAtt = null;

        for (AttributeInfo att : attributes()) {

            NodeName attName = att.getNodeName();
            String value = att.getValue();
            String name = attName.getDisplayName();
            // Matching is on the display name, so a prefixed attribute such as x:select goes to
            // checkUnknownAttribute.
            if (name.equals("select")) {
                selectAtt = value;
                select = makeExpression(selectAtt, att);
            } else if (name.equals("to")) {
                toAtt = value;
                newValue = makeExpression(toAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }

        // Null here means no select attribute was seen, so the context item is used, given a
        // location for error reporting.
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
        getConfiguration().checkLicensedFeature(2, "saxon:change", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        newValue = typeCheck("to", newValue);
        // Runs after type checking; a saxon:change outside saxon:update is reported as a compile
        // error.
        SaxonUpdate.checkContainment(this);
    }


    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl)
            throws XPathException {
        return new ReplaceValueExpression(select, newValue);
    }

}
