/*
 * Lazily returns the input items from the first one that satisfies a start condition onward;
 * ItemsAfter excludes the matching item and ItemsFrom includes it. The iterator skips items while
 * testing each one against the condition. After the first match it passes every remaining item
 * through without calling the condition again.
 */
package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public abstract class ItemsStarting extends SystemFunction {

    protected abstract boolean includeMatchingItem();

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
        Sequence input = arguments[0];
        FunctionItem startCondition = (FunctionItem) arguments[1].head();
        return new LazySequence(
                new StartingIterator(input.iterate(), startCondition, includeMatchingItem(), context));
    }

    public static class ItemsAfter extends ItemsStarting {
        @Override
        protected boolean includeMatchingItem() {
            return false;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsAfter";
        }
    }
    public static class ItemsFrom extends ItemsStarting {
        @Override
        protected boolean includeMatchingItem() {
            return true;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsFrom";
        }
    }

    private static class StartingIterator implements SequenceIterator {

        private final SequenceIterator baseIterator;
        private final FunctionItem start;
        private final boolean inclusive;
        private final XPathContext context;
        /**
         * Becomes true at the first match and stays true, so the condition is evaluated at most
         * once per item and never after the match.
         */
        private boolean started;

        StartingIterator(SequenceIterator in, FunctionItem start, boolean inclusive, XPathContext context) {
            this.baseIterator = in;
            this.start = start;
            this.inclusive = inclusive;
            this.context = context;
        }

        @Override
        public Item next() {
            Item item;
            while ((item = baseIterator.next()) != null) {
                if (started) {
                    return item;
                } else {
                    try {
                        BooleanValue matches = (BooleanValue) start.call(context, SequenceTool.fromItems(item)).head();
                        if (matches.getBooleanValue()) {
                            started = true;
                            // In the exclusive case the matching item is dropped and the loop
                            // moves straight on to the next input item. Example with input (1, 2,
                            // 3, 4) and condition "equals 2": ItemsAfter gives (3, 4) and
                            // ItemsFrom gives (2, 3, 4).
                            if (inclusive) {
                                return item;
                            }
                        }
                    } catch (XPathException e) {
                        // next() cannot throw a checked exception, so condition errors are
                        // rethrown unchecked.
                        throw new UncheckedXPathException(e);
                    }
                }
            }
            // If the condition never matches, the whole input is consumed and the result is empty.
            return null;
        }

        @Override
        public void close() {
            baseIterator.close();
        }
    }

}
