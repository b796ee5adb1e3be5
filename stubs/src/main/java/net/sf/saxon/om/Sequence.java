// Stand-in for the engine's sequence: a value that can be read item by item.
package net.sf.saxon.om;

public interface Sequence {

    Item head() throws net.sf.saxon.trans.XPathException;

    SequenceIterator iterate();

    default GroundedValue materialize() throws net.sf.saxon.trans.XPathException {

        return net.sf.saxon.value.SequenceExtent.from(iterate());
    }
}
