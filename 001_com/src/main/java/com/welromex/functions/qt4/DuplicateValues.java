package com.welromex.functions.qt4;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.functions.CollatingFunctionFixed;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Returns the values that occur more than once in the input, each of them once, in the order in
 * which their second occurrence is found.
 */
public class DuplicateValues extends CollatingFunctionFixed {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Duplicates are found as the result is read, so the input is consumed only as far as the
        // caller reads.
        return new LazySequence(new DuplicatesIterator(arguments[0].iterate(), getStringCollator(), context));
    }

    /**
     * Yields a value when it is read for the second time; further occurrences are not reported
     * again. Values are matched under the collation, so with a case-blind collation "a" and "A"
     * count as the same value.
     */
    public static class DuplicatesIterator implements SequenceIterator {

        private final SequenceIterator base;
        private final StringCollator collator;
        private final XPathContext context;
        /**
         * seen holds every key read so far, and reported holds the keys already returned. Both
         * grow with the number of distinct values.
         */
        private final Set<AtomicMatchKey> seen = new HashSet<>();
        private final Set<AtomicMatchKey> reported = new HashSet<>();

        public DuplicatesIterator(SequenceIterator base, StringCollator collator, XPathContext context) {
            this.base = base;
            this.collator = collator;
            this.context = context;
        }

        @Override
        public AtomicValue next() {
            Item item;
            while ((item = base.next()) != null) {
                // The argument is declared as atomic, so every input item is expected to be an
                // atomic value.
                AtomicValue value = (AtomicValue) item;
                try {
                    // Keys are built under the collation and the context's implicit timezone, so
                    // values without a timezone are matched as if they carried it.
                    AtomicMatchKey key = value.getXPathMatchKey(collator, context.getImplicitTimezone());
                    // reported.add runs only for a key already seen. Example:
                    // ("a","b","a","a","b") yields "a" at the third item and "b" at the fifth,
                    // each once.
                    if (!seen.add(key) && reported.add(key)) {
                        return value;
                    }
                } catch (XPathException e) {
                    // next() cannot throw the checked exception, so it is rethrown unchecked.
                    throw new UncheckedXPathException(e);
                }
            }
            return null;
        }

        @Override
        public void close() {
            base.close();
        }
    }
}
