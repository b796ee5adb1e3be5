/*
 * Compiles saxon:do into a DoInstr, which evaluates the select expression and produces no output.
 * The select attribute is required.
 */
package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.DoInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:do select="...": evaluates the expression and discards the result.
 */
public class SaxonDo extends StyleElement {

    private Expression select;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        String selectAtt = getAttributeValue("select");
        if (selectAtt == null) {
            reportAbsence("select");
        } else {
            select = makeExpression(selectAtt, -1);
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        // DoInstr reads every item of select and returns nothing, so the side effects happen and
        // the result is discarded.
        return new DoInstr(select);
    }
}
