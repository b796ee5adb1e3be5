/*
 * Tests whether any item in the first argument satisfies a predicate, returning true at the first
 * item that does and false if none does, so an empty input gives false. The predicate comes from
 * the second argument when one is supplied; otherwise a coerced identity function is built on each
 * call.
 */
package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.hof.CoercedFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

public class SomeFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        SequenceIterator iter = arguments[0].iterate();
        // Without a predicate, each item is coerced to a boolean via identity
        FunctionItem predicate = arguments.length > 1 ? (FunctionItem) arguments[1].head() :
                new CoercedFunction(makeFunction40("identity", getRetainedStaticContext(), 1),
                        new SpecificFunctionType(new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN), false);
        Item item;
        while ((item = iter.next()) != null) {
            boolean condition = ((BooleanValue) dynamicCall(predicate, context, item).head()).getBooleanValue();
            if (condition) {
                // Closing the iterator on an early match releases the input without reading the
                // items that remain.
                iter.close();
                return BooleanValue.TRUE;
            }
        }
        return BooleanValue.FALSE;

    }
}
