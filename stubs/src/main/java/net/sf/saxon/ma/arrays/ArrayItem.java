// Stand-in for the engine's array item: members are sequences; as a function it takes a 1-based index.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class ArrayItem implements FunctionItem {

    public abstract int arrayLength();

    public abstract GroundedValue get(int index);

    public abstract Iterable<GroundedValue> members();

    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        // Throws here, unlike Saxon, which returns the member at the 1-based index.
        throw new UnsupportedOperationException("ArrayItem.call");
    }

    @Override
    public int getArity() {
        return 1;
    }

    @Override
    public Genre getGenre() {
        return Genre.ARRAY;
    }
}
