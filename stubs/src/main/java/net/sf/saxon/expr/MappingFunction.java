// Stand-in for the engine's mapping function: maps one item to a sequence of items.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface MappingFunction {

    SequenceIterator map(Item item) throws XPathException;
}
