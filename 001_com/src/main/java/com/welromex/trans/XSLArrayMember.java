/*
 * Compiles xsl:array-member into a MemberConstructor that wraps a value in a Parcel. The enclosing
 * xsl:array's constructor recognises the Parcel and keeps its sequence as one member. The value
 * comes from select when present, otherwise from the element's content.
 */
package com.welromex.trans;

import java.util.Collections;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.Parcel;
import net.sf.saxon.om.Item;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * xsl:array-member select="..." (or content): wraps the whole value in a parcel, so that the
 * enclosing xsl:array makes one member of it.
 */
public class XSLArrayMember extends StyleElement {

    private Expression select;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        String selectAtt = getAttributeValue("select");
        if (selectAtt != null) {
            select = makeExpression(selectAtt, -1);
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        return new MemberConstructor(select != null ? select : compileSequenceConstructor(compilation, decl, false));
    }

    public static class MemberConstructor extends Expression {
        private final Expression content;

        public MemberConstructor(Expression content) {
            this.content = content;
        }

        @Override
        public Iterable<Operand> operands() {
            return Collections.singletonList(new Operand(this, content));
        }

        @Override
        public Item evaluateItem(XPathContext context) throws XPathException {
            // The whole sequence is read into one parcel. Empty content therefore still gives one
            // member, an empty sequence, rather than none, and content (2, 3) gives the single
            // member (2, 3).
            return new Parcel(SequenceExtent.from(content.iterate(context)));
        }
    }
}
