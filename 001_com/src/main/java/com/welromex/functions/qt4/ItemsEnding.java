/*
 * Lazily returns the input items up to the first one that satisfies an end condition; ItemsBefore
 * excludes the matching item and ItemsUntil includes it. The two subclasses differ only in the
 * includeMatchingItem flag, which is passed into the iterator. The iterator evaluates the
 * condition on each item in turn and stops for good at the first match.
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

/**
 * A fn:items-before or fn:items-until function, with streamer names
 * saxon:ItemsBefore or saxon:ItemsUntil.
 */
public abstract class ItemsEnding extends SystemFunction {

    /**
     * Decides whether the item that satisfies the end condition is itself part of the result.
     */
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
        FunctionItem endCondition = (FunctionItem) arguments[1].head();
        return new LazySequence(
                new EndingIterator(input.iterate(), endCondition, includeMatchingItem(), context));
    }

    public static class ItemsBefore extends ItemsEnding {
        @Override
        protected boolean includeMatchingItem() {
            return false;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsBefore";
        }
    }
    public static class ItemsUntil extends ItemsEnding {
        @Override
        protected boolean includeMatchingItem() {
            return true;
        }
        @Override
        public String getStreamerName() {
            return "saxon:ItemsUntil";
        }
    }

    private static class EndingIterator implements SequenceIterator {

        private final SequenceIterator baseIterator;
        private final FunctionItem end;
        private final boolean inclusive;
        private final XPathContext context;
        /**
         * Set once the input is exhausted or the condition has matched; after that, next() returns
         * null without touching the base iterator or the condition again.
         */
        private boolean finished;

        EndingIterator(SequenceIterator in, FunctionItem end, boolean inclusive, XPathContext context) {
            this.baseIterator = in;
            this.end = end;
            this.inclusive = inclusive;
            this.context = context;
        }

        @Override
        public Item next() {
            try {
                if (finished) {
                    return null;
                } else {
                    Item item = baseIterator.next();
                    if (item == null) {
                        finished = true;
                        return null;
                    } else {
                        // The condition is called with a one-item sequence. Example with input (1,
                        // 2, 3, 4) and condition "equals 3": ItemsBefore gives (1, 2) and
                        // ItemsUntil gives (1, 2, 3).
                        BooleanValue matches = (BooleanValue)end.call(context, SequenceTool.fromItems(item)).head();
                        if (matches.getBooleanValue()) {
                            finished = true;
                            if (inclusive) {
                                return item;
                            } else {
                                // In the exclusive case nothing remains to deliver, so the base
                                // iterator is closed at once; in the inclusive case the matching
                                // item is returned first and the finished flag ends iteration on
                                // the next call.
                                baseIterator.close();
                                return null;
                            }
                        } else {
                            return item;
                        }
                    }
                }
            } catch (XPathException e) {
                // Condition errors are wrapped because next() cannot throw a checked exception.
                throw new UncheckedXPathException(e);
            }
        }

        @Override
        public void close() {
            baseIterator.close();
        }
    }

}
