/*
 * Compiles saxon:assign into an Assign expression that stores a new value in a global variable at
 * run time. prepareAttributes reads name and select. compile then pairs the variable name with
 * select, or with the compiled content when select is absent.
 */
package com.welromex.xsltextn.style;

import java.util.Collections;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * saxon:assign name="..." select="...": gives a global variable a new value; without select the
 * content gives the value.
 */
public class SaxonAssign extends StyleElement {

    private StructuredQName variableName;
    private Expression select;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        String nameAtt = getAttributeValue("name");
        if (nameAtt == null) {
            reportAbsence("name");
        } else {
            // A name that is not a valid QName is reported with error code XTSE0020.
            variableName = makeQName(nameAtt, "XTSE0020");
        }
        String selectAtt = getAttributeValue("select");
        if (selectAtt != null) {
            select = makeExpression(selectAtt, -1);
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        Expression value = select != null ? select : compileSequenceConstructor(compilation, decl, false);
        return new Assign(variableName, value);
    }

    public static class Assign extends Expression {
        private final StructuredQName name;
        private final Expression value;

        public Assign(StructuredQName name, Expression value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public Iterable<Operand> operands() {
            return Collections.singletonList(new Operand(this, value));
        }

        @Override
        public Item evaluateItem(XPathContext context) throws XPathException {
            // The value is read in full before the bindery stores it, so the variable holds the
            // items as they were at this moment. The instruction itself writes nothing, hence
            // null.
            context.getController().getBindery().assignGlobalVariable(name, SequenceExtent.from(value.iterate(context)));
            return null;
        }
    }
}
