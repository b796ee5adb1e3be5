package com.welromex.xsltextn.instruct;

import java.util.Collections;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The saxon:do instruction: evaluates its expression for the side effects only and writes nothing.
 */
public class DoInstr extends Expression {

    private final Expression select;

    public DoInstr(Expression select) {
        this.select = select;
    }

    @Override
    public Iterable<Operand> operands() {
        return Collections.singletonList(new Operand(this, select));
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        SequenceIterator iter = select.iterate(context);
        // The iterator must be drained: stopping early would skip the side effects of later items.
        while (iter.next() != null) {
            // every item is read, so that all side effects happen
        }
        // Returning null makes the instruction give an empty sequence.
        return null;
    }
}
