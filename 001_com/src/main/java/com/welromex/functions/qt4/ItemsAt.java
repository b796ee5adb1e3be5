/*
 * Selects items from the input by the 1-based positions given in the second argument, following
 * the order and repetition of those positions. A contiguous ascending range with a positive start
 * is served lazily by a subsequence iterator. Any other position sequence is handled by looking up
 * each position in the materialised input.
 */
package com.welromex.functions.qt4;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubsequenceIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.zeno.ZenoSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.IntegerValue;

public class ItemsAt extends SystemFunction {

    @Override
    public int getSpecialProperties(Expression[] arguments) {
        // Selected items come from the input, so the input's special properties carry over,
        // except ordering, since positions may be given in any order or repeated.
        return arguments[0].getSpecialProperties() &
                ~(StaticProperty.ORDERED_NODESET | StaticProperty.REVERSE_DOCUMENT_ORDER);
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        GroundedValue input = arguments[0].materialize();
        if (input.getLength() == 0) {
            return EmptySequence.getInstance();
        }
        if (arguments[1] instanceof IntegerRange) {
            IntegerRange range = (IntegerRange)arguments[1];
            // The fast path applies only to step 1 and to bounds that fit in an int, since both
            // bounds are cast to int for the iterator.
            if (range.getStep() == 1L && Math.abs(range.getStart()) < Integer.MAX_VALUE &&
                    Math.abs(range.getEnd()) < Integer.MAX_VALUE) {
                int start = (int)range.getStart();
                // A range starting at zero or below falls through to the general loop.
                if (start > 0) {
                    return new LazySequence(
                            SubsequenceIterator.make(
                                    input.iterate(), start, (int)range.getEnd()));
                }
            }
        }
        ZenoSequence result = new ZenoSequence();
        SequenceIterator positions = arguments[1].iterate();
        Item it;
        while ((it = positions.next()) != null) {
            // Positions below 1 or beyond the input select nothing because the null result is
            // skipped, while repeated positions repeat the item, so positions (3, 1, 3) on (a, b,
            // c) give (c, a, c).
            int offset = (int)((IntegerValue)it).longValue();
            Item selected = input.itemAt(offset - 1);
            if (selected != null) {
                result = result.append(selected);
            }
        }
        return result;
    }

}
