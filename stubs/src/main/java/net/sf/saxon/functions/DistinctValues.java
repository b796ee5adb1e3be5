// Stand-in for the engine's fn:distinct-values, with its iterator over first occurrences.
package net.sf.saxon.functions;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public class DistinctValues extends CollatingFunctionFixed {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) {
        return new LazySequence(new DistinctIterator(arguments[0].iterate(), getStringCollator(), context));
    }

    public static class DistinctIterator implements SequenceIterator {

        private final SequenceIterator base;
        private final StringCollator collator;
        private final Set<AtomicMatchKey> seen = new HashSet<>();

        public DistinctIterator(SequenceIterator base, StringCollator collator, XPathContext context) {
            this.base = base;
            this.collator = collator;
        }

        @Override
        public AtomicValue next() {
            Item item;
            while ((item = base.next()) != null) {
                try {
                    AtomicValue value = (AtomicValue) item;
                    // The context is ignored and timezone 0 is passed, where Saxon uses the
                    // context's implicit timezone; NaN is also not mapped to NaN_MATCH_KEY as
                    // Saxon does.
                    if (seen.add(value.getXPathMatchKey(collator, 0))) {
                        return value;
                    }
                } catch (XPathException e) {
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

    public static final net.sf.saxon.expr.sort.AtomicMatchKey NaN_MATCH_KEY = new net.sf.saxon.expr.sort.AtomicMatchKey() {
        @Override
        public String toString() {
            return "NaN";
        }
    };
}
