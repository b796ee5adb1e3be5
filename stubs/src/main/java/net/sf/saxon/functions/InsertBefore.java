// Stand-in for the engine's fn:insert-before function.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class InsertBefore extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Throws here, though InsertIterator below does the splicing that Saxon's function
        // performs.
        throw new UnsupportedOperationException("InsertBefore.call");
    }

    public static class InsertIterator implements net.sf.saxon.om.SequenceIterator {

        private final net.sf.saxon.om.SequenceIterator base;
        private final net.sf.saxon.om.SequenceIterator insert;
        private final int insertPosition;
        private int position = 0;
        private boolean inserting;

        public InsertIterator(net.sf.saxon.om.SequenceIterator base, net.sf.saxon.om.SequenceIterator insert,
                              int insertPosition) {
            this.base = base;
            this.insert = insert;
            this.insertPosition = Math.max(insertPosition, 1);
        }

        @Override
        public net.sf.saxon.om.Item next() {
            if (!inserting && position + 1 == insertPosition) {
                inserting = true;
            }
            if (inserting) {
                net.sf.saxon.om.Item item = insert.next();
                if (item != null) {
                    return item;
                }
                inserting = false;
                position = insertPosition;
            }
            net.sf.saxon.om.Item item = base.next();
            if (item != null) {
                position++;
                return item;
            }
            return insert.next();
        }

        @Override
        public void close() {
            base.close();
            insert.close();
        }
    }
}
