// Stand-in for the engine's general atomic comparer: numbers, booleans, and strings under a collation.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

public class GenericAtomicComparer implements AtomicComparer {

    private final StringCollator collator;
    private final XPathContext context;

    public GenericAtomicComparer(StringCollator collator, XPathContext context) {
        this.collator = collator;
        this.context = context;
    }

    @Override
    public StringCollator getCollator() {
        return collator;
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        if (a instanceof NumericValue && b instanceof NumericValue) {
            return Double.compare(((NumericValue) a).getDoubleValue(), ((NumericValue) b).getDoubleValue());
        } else if (a instanceof StringValue && b instanceof StringValue) {
            return collator.compareStrings(a.getUnicodeStringValue(), b.getUnicodeStringValue());
        } else if (a instanceof BooleanValue && b instanceof BooleanValue) {
            return Boolean.compare(((BooleanValue) a).getBooleanValue(), ((BooleanValue) b).getBooleanValue());
        }
        // Throws for any pair other than two numbers, two strings or two booleans, so dates, times
        // and durations fail here, where Saxon orders them.
        throw new ClassCastException("Cannot compare " + a.getPrimitiveType() + " with " + b.getPrimitiveType());
    }
}
