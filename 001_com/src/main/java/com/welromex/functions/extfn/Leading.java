package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:leading(X, F)
 * Select the leading portion of sequence X (i.e. an initial subsequence of the sequence) such that
 * all items in the subsequence satisfy the test function F. Function F is a function that takes a single
 * item as its argument and returns a boolean. If X is an empty sequence, return ().
 */

public class Leading extends SystemFunction {

    /**
     * Evaluate the expression
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the evaluation, in the form of a Sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the expression
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // A clean context is taken because the iterator calls the function lazily, after this call
        // has returned.
        XPathContext c2 = context.newCleanContext();
        // With one argument the test is data#1, so items are kept while their atomized value has a
        // true effective boolean value.
        FunctionItem function = arguments.length == 2 ? (FunctionItem)arguments[1].head() :
                context.getConfiguration().makeSystemFunction("data", 1, 31);
        return SequenceTool.toLazySequence(
                new LeadingIterator(arguments[0].iterate(), function, c2));

    }

    /**
     * Returns items from the base until the first one that fails the test; later items are never
     * read, even if they would pass.
     */
    private static class LeadingIterator implements SequenceIterator {

        private final SequenceIterator base;
        private final FunctionItem function;
        private final XPathContext context;
        private boolean exhausted = false;
        private final Sequence[] args = new Sequence[1];

        public LeadingIterator(SequenceIterator base, FunctionItem function, XPathContext context) {
            this.base = base;
            this.function = function;
            this.context = context;
        }

        @Override
        public Item next() {
            if (exhausted) {
                return null;
            } else {
                Item next = base.next();
                if (next == null) {
                    return null;
                } else {
                    args[0] = next;
                    try {
                        boolean matches = ExpressionTool.effectiveBooleanValue(dynamicCall(function, context, args).iterate());
                        if (matches) {
                            return next;
                        } else {
                            // Once the test fails, the flag stops further calls and the base is
                            // closed early.
                            exhausted = true;
                            base.close();
                            return null;
                        }
                    } catch (XPathException e) {
                        // next() cannot throw checked exceptions, so errors from the test function
                        // are wrapped as unchecked.
                        throw new UncheckedXPathException(e);
                    }
                }
            }
        }

        @Override
        public void close() {
            base.close();
        }
    }

}
