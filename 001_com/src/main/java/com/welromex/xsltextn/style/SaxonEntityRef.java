/*
 * Compiles saxon:entity-ref into a ValueOf that writes a fixed entity reference as raw text. The
 * name attribute is required and checked before compile.
 */
package com.welromex.xsltextn.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:entity-ref name="...": writes the entity reference &amp;name; with escaping disabled.
 */
public class SaxonEntityRef extends StyleElement {

    private String name;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        name = getAttributeValue("name");
        if (name == null) {
            reportAbsence("name");
        } else if (!NameChecker.isValidNCName(name)) {
            compileError("saxon:entity-ref name attribute must be a valid NCName", "XTSE0020");
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        // For name nbsp this writes &nbsp; unescaped.
        return new ValueOf(new StringLiteral("&" + name + ";"), true, false);
    }
}
