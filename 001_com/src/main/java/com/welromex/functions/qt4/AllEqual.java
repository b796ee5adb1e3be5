package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CollatingFunctionFixed;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Returns true when the sequence holds at most one distinct value under the collation.
 */
public class AllEqual extends CollatingFunctionFixed {

    /**
     * Evaluate the function
     *
     * @param context   The dynamic context, giving access to the current node,
     *                  the current variables, etc.
     * @param arguments the arguments for the evaluation
     * @return true if the sequence has at most one distinct value, otherwise false
     * @throws XPathException if a dynamic error occurs during the evaluation of
     *                        the expression
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringCollator collator = getStringCollator();
        // Counts the distinct values. An empty sequence counts 0 and gives true; ("a", "a") counts
        // 1 and also gives true.
        DistinctValues.DistinctIterator iter = new DistinctValues.DistinctIterator(arguments[0].iterate(), collator, context);
        int count = Count.count(iter);
        return BooleanValue.get(count <= 1);

    }


}
