package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CollatingFunctionFixed;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Returns true when no two items are equal under the function's collation, so an empty or
 * single-item sequence gives true.
 */
public class AllDifferent extends CollatingFunctionFixed {

    /**
     * Evaluate the function
     *
     * @param context The dynamic context, giving access to the current node,
     *                the current variables, etc.
     * @return true if no two items in the sequence are equal, otherwise false
     * @throws XPathException if a dynamic error occurs during the evaluation of
     *                        the expression
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringCollator collator = getStringCollator();
        // The iterator yields values already seen earlier. The first one found settles the answer,
        // so the scan stops early.
        DuplicateValues.DuplicatesIterator iter = new DuplicateValues.DuplicatesIterator(arguments[0].iterate(), collator, context);
        if (iter.next() != null) {
            // Releases the input, which has not been read to the end.
            iter.close();
            return BooleanValue.FALSE;
        } else {
            return BooleanValue.TRUE;
        }

    }


}
