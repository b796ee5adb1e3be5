/*
 * Selects items from a sequence by 1-based position, where a negative index counts back from the
 * end. A contiguous ascending range with a positive start is served lazily through a subsequence
 * iterator. Every other index sequence forces the input into memory and picks one item per index,
 * in index order, so a repeated index repeats its item.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.SubsequenceIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * This class allows slicing and dicing of a sequence.
 * <p>A saxon:slice() function is available in Saxon XPath.</p>
 */

public class SaxonSlice extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

        if (arguments[1] instanceof IntegerRange) {
            IntegerRange range = (IntegerRange) arguments[1];
            // The int casts below are lossless only while both bounds fit in an int. A range such
            // as -3 to -1 fails the start test and takes the general path instead.
            if (range.getStep() == 1 &&
                    Math.abs(range.getStart()) < Integer.MAX_VALUE &&
                    Math.abs(range.getEnd()) < Integer.MAX_VALUE) {
                int start = (int) range.getStart();
                if (start > 0) {
                    // retain laziness by using a lazy sequence based on SubsequenceIterator
                    return new LazySequence(
                            SubsequenceIterator.make(
                                    arguments[0].iterate(),
                                    start, (int) range.getEnd()));
                }
            }
        }

        List<Item> selected = new ArrayList<>();
        GroundedValue input = arguments[0].materialize();
        int length = input.getLength();
        SequenceIterator indices = arguments[1].iterate();
        Item item;
        while ((item = indices.next()) != null) {
            IntegerValue index = (IntegerValue) item;
            int sign = index.signum();
            // Index zero selects nothing.
            if (sign == 0) {
                // no action
            } else {
                // With input (a, b, c, d), index 2 gives itemAt(1), which is b, and index -1 gives
                // itemAt(4 - 1), which is d. Indices beyond the length are dropped without error.
                int i = index.abs().asSubscript();
                if (i >= 0 && i <= length) {
                    if (sign < 0) {
                        selected.add(input.itemAt(length - i));
                    } else {
                        selected.add(input.itemAt(i - 1));
                    }
                }
            }
        }
        return SequenceExtent.makeSequenceExtent(selected);
    }
}
