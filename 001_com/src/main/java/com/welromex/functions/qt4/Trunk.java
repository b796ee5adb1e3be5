package com.welromex.functions.qt4;

import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.tree.iter.LookaheadIteratorImpl;

public class Trunk extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Look one item ahead, and only return an item if another one follows it,
        // so the last item is dropped.

        final LookaheadIterator spy = LookaheadIteratorImpl.makeLookaheadIterator(arguments[0].iterate());

        // The mapping returns null for the last item, which drops it, so an input of one item or
        // none gives an empty result.
        ItemMappingIterator mapper = new ItemMappingIterator(
          spy, item -> spy.hasNext() ? item : null);

        // Wrap the lazy result into a LazySequence.

        return new LazySequence(mapper);
    }

}
