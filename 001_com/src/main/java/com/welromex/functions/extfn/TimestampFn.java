package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.DateTimeValue;

/**
 * This class implements saxon:timestamp() by returning a dateTime object, containing the current date/time.
 */

public class TimestampFn extends SystemFunction {

    /**
     * Call  the function, returning a sequence given the arguments
     * @param context - the XPath dynamic context
     * @param args the values of the arguments, supplied as Sequences
     * @return the result of the function
     */

    @Override
    public DateTimeValue call(XPathContext context, Sequence args[]) {

        // Returns the current date/time each time it is evaluated.
        return DateTimeValue.now();
    }

}
