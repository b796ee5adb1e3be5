/*
 * Compiles saxon:while into a While expression whose body is the element's content. At run time
 * the test is re-evaluated before each pass of the body. Output from all passes is collected and
 * returned as one sequence.
 */
package com.welromex.xsltextn.style;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * saxon:while test="...": evaluates its content again and again while the test is true; the test
 * can change only through side effects such as saxon:assign.
 */
public class SaxonWhile extends StyleElement {

    private Expression test;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        String testAtt = getAttributeValue("test");
        if (testAtt == null) {
            reportAbsence("test");
        } else {
            test = makeExpression(testAtt, -1);
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) throws XPathException {
        return new While(test, compileSequenceConstructor(compilation, decl, false));
    }

    public static class While extends Expression {
        private final Expression test;
        private final Expression action;

        public While(Expression test, Expression action) {
            this.test = test;
            this.action = action;
        }

        @Override
        public Iterable<Operand> operands() {
            return List.of(new Operand(this, test), new Operand(this, action));
        }

        @Override
        public SequenceIterator iterate(XPathContext context) throws XPathException {
            // Output from every pass is gathered and delivered only after the loop ends.
            List<Item> out = new ArrayList<>();
            // The test uses the same context each time. If it is false at first the result is
            // empty, and the loop ends only when side effects make it false.
            while (test.effectiveBooleanValue(context)) {
                SequenceIterator iter = action.iterate(context);
                for (Item item; (item = iter.next()) != null; ) {
                    out.add(item);
                }
            }
            return SequenceExtent.makeSequenceExtent(out).iterate();
        }
    }
}
