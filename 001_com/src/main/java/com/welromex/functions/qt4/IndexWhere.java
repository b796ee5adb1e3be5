/*
 * Lazily returns the 1-based positions of the input items for which a predicate function returns
 * true. The iterator pulls input items one at a time, counts them, calls the predicate on each and
 * emits the count whenever it matches, so positions come out in ascending order.
 */
package com.welromex.functions.qt4;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

public class IndexWhere extends SystemFunction {

    @Override
    public IntegerValue[] getIntegerBounds() {
        // Results are positions, so the inferred range runs from 1 to the maximum sequence length.
        return new IntegerValue[]{Int64Value.PLUS_ONE, Expression.MAX_SEQUENCE_LENGTH};
    }

    private static class IndexIterator implements SequenceIterator {

        private SequenceIterator base;
        private XPathContext context;
        private FunctionItem predicate;
        /**
         * Counts every input item consumed so far, matching or not, so it equals the current
         * item's position.
         */
        private int index = 0;

        public IndexIterator(SequenceIterator base, XPathContext context, FunctionItem predicate) {
            this.base = base;
            this.context = context;
            this.predicate = predicate;
        }

        @Override
        public void close() {
            base.close();
        }

        @Override
        public Int64Value next() {
            Item baseItem;
            while ((baseItem = base.next()) != null) {
                index++;
                try {
                    Sequence result = SystemFunction.dynamicCall(predicate, context, baseItem);
                    BooleanValue val = (BooleanValue) result.head();
                    // An empty predicate result counts as false. Example: input (5, 8, 9, 12) with
                    // an "is even" predicate yields 2, then 4.
                    if (val != null && val.getBooleanValue()) {
                        return new Int64Value(index);
                    }
                } catch (XPathException e) {
                    // next() cannot throw checked exceptions, so predicate errors are wrapped and
                    // rethrown unchecked.
                    throw new UncheckedXPathException(e);
                }
            }
            return null;
        }
    }

    /**
     * Evaluate the function.
     *
     * @param context   The dynamic evaluation context
     * @param arguments The values of the arguments
     * @return the result of the function.
     * @throws XPathException can be thrown by a called function.
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        SequenceIterator seq = arguments[0].iterate();
        FunctionItem predicate = (FunctionItem)arguments[1].head();
        SequenceIterator iter = new IndexIterator(seq, context, predicate);
        return new LazySequence(iter);
    }

}
