/*
 * Splits the first argument into code points and returns one single-character string per code
 * point, in order. Iterating code points rather than chars keeps a surrogate pair together, so a
 * letter followed by an emoji gives two items, not three. An empty string gives an empty sequence.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * saxon:characters(): splits a string into a sequence of one-character strings, one per code point.
 */
public class CharactersFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String in = arguments[0].head().getStringValue();
        List<Item> result = new ArrayList<>();
        in.codePoints().forEach(cp -> result.add(new StringValue(new String(Character.toChars(cp)))));
        return SequenceExtent.makeSequenceExtent(result);
    }
}
