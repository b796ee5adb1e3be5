// Stand-in for the engine's compiled query.
package net.sf.saxon.query;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XQueryExpression {
    public SequenceIterator iterator(DynamicQueryContext env) throws XPathException {
        throw new UnsupportedOperationException("XQueryExpression.iterator");
    }
}
