/*
 * Returns the input items with the whole separator sequence inserted between each adjacent pair,
 * so (a, b, c) with separator "-" gives (a, "-", b, "-", c); empty or single-item input gets no
 * separator.
 */
package com.welromex.functions.qt4;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.zeno.ZenoChain;
import net.sf.saxon.ma.zeno.ZenoSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

public class Intersperse extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        SequenceIterator input = arguments[0].iterate();
        // The separator is materialised once because it is read again between every pair.
        GroundedValue separator = arguments[1].materialize();
        ZenoChain<Item> result = new ZenoChain<>();
        Item it = input.next();
        if (it != null) {
            // Each add returns the chain that the code goes on using, so result is reassigned
            // after every add.
            result = result.add(it);
            while ((it = input.next()) != null) {
                result = result.addAll(separator.asIterable());
                result = result.add(it);
            }
        }
        return new ZenoSequence(result);
    }

    @Override
    public Expression makeFunctionCall(Expression[] arguments) {
        return new SystemFunctionCall(this, arguments) {
            @Override
            public ItemType getItemType() {
                // Result items come from both arguments, so the static item type is their common
                // supertype.
                return Type.getCommonSuperType(getArg(0).getItemType(), getArg(1).getItemType());
            }
        };
    }

}
