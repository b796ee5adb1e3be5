package com.welromex.xsltextn.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:doctype: writes the string value of its content, a document type declaration, with
 * escaping disabled.
 */
public class SaxonDoctype extends StyleElement {

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        // The true flag disables output escaping, so markup in the content, such as the
        // declaration, is written as it stands.
        return new ValueOf(compileSequenceConstructor(compilation, decl, false), true, false);
    }
}
