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

/**
 * Returns true only if the predicate holds for every input item. An empty input yields true.
 */
public class EveryFn extends SystemFunction {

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
        SequenceIterator iter = arguments[0].iterate();
        FunctionItem predicate;
        // With no predicate argument, each item is itself the condition. Identity is coerced to a
        // type taking one item and returning one xs:boolean.
        if (arguments.length > 1) {
            predicate = (FunctionItem) arguments[1].head();
        } else {
            predicate = new CoercedFunction(
                    makeFunction40("identity", getRetainedStaticContext(), 1), new SpecificFunctionType(
                    new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN), false);
        }
        Item item;
        while ((item = iter.next()) != null) {
            boolean condition = ((BooleanValue) dynamicCall(predicate, context, item).head()).getBooleanValue();
            // The first false result ends the scan and closes the input, so the remaining items
            // are never read or tested.
            if (!condition) {
                iter.close();
                return BooleanValue.FALSE;
            }
        }
        return BooleanValue.TRUE;
    }

}
