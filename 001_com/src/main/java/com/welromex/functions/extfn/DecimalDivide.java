/*
 * Divides the first argument by the second as decimals, keeping as many digits after the point as
 * the third argument says. An empty first or second argument gives an empty result before the
 * precision is read. A zero divisor raises FOAR0001 rather than letting BigDecimal throw
 * ArithmeticException.
 */
package com.welromex.functions.extfn;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;

/**
 * saxon:decimal-divide($a, $b, $precision): divides two decimals, keeping $precision digits after
 * the decimal point; further digits are truncated.
 */
public class DecimalDivide extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NumericValue a = (NumericValue) arguments[0].head();
        NumericValue b = (NumericValue) arguments[1].head();
        if (a == null || b == null) {
            return EmptySequence.getInstance();
        }
        int precision = (int) ((NumericValue) arguments[2].head()).longValue();
        BigDecimal divisor = b.getDecimalValue();
        if (divisor.signum() == 0) {
            throw new XPathException("Decimal divide by zero", "FOAR0001");
        }
        // RoundingMode.DOWN truncates toward zero: 10 / 3 with precision 2 gives 3.33, and -10 / 3
        // gives -3.33, not -3.34.
        return new BigDecimalValue(a.getDecimalValue().divide(divisor, precision, RoundingMode.DOWN));
    }
}
