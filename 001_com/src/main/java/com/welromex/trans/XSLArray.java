/*
 * Compiles xsl:array into an ArrayConstructor expression that builds one array at run time.
 * prepareAttributes reads select. compile then passes either the select expression or the compiled
 * content to the constructor. At evaluation, each item of that value is turned into a member, and
 * parcels made by xsl:array-member are unwrapped along the way.
 */
package com.welromex.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.Parcel;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:array select="..." (or content): builds an array. Each item of the value becomes one member,
 * except that a parcel (made by xsl:array-member) becomes a member holding the parcel's sequence.
 */
public class XSLArray extends StyleElement {

    /**
     * Set only when the select attribute is present; when it is null, compile uses the element's
     * content instead.
     */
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
        return new ArrayConstructor(select != null ? select : compileSequenceConstructor(compilation, decl, false));
    }

    public static class ArrayConstructor extends Expression {
        private final Expression content;

        public ArrayConstructor(Expression content) {
            this.content = content;
        }

        @Override
        public Iterable<Operand> operands() {
            return Collections.singletonList(new Operand(this, content));
        }

        /**
         * Each item of content makes one member, in order. A parcel is unwrapped, so its whole
         * sequence, even an empty or multi-item one, is a single member. For example, content (1,
         * parcel of (2, 3)) gives an array of two members, 1 and (2, 3), and empty content gives
         * an empty array.
         */
        @Override
        public Item evaluateItem(XPathContext context) throws XPathException {
            List<GroundedValue> members = new ArrayList<>();
            SequenceIterator iter = content.iterate(context);
            for (Item item; (item = iter.next()) != null; ) {
                members.add(item instanceof Parcel ? ((Parcel) item).getValue() : item);
            }
            return new SimpleArrayItem(members);
        }
    }
}
