// Stand-in for the engine's expression utilities.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class ExpressionTool {
    public static void copyLocationInfo(Expression from, Expression to) {
        to.setLocation(from.getLocation());
    }

    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        return SequenceExtent.from(iterator).effectiveBooleanValue();
    }
}
