package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.zeno.ZenoSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AnyExternalObject;
import net.sf.saxon.value.AtomicValue;

/**
 * saxon:index()
 * Create an index over an input sequence. The output is a map whose keys are determined
 * by applying a supplied function to each member of the input sequence, and whose values are subsequences
 * of the input sequence.
 */

public class Index extends SystemFunction {

    /**
     * Evaluate the expression
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences
     * @return the result of the evaluation, in the form of a Sequence
     * @throws XPathException if a dynamic error occurs during the evaluation of the expression
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item function = arguments[1].head();
        // An external object wrapping a prepared expression gets its own error message, separate
        // from the generic one below.
        if (function instanceof AnyExternalObject && ((AnyExternalObject) function).getWrappedObject() instanceof Evaluate.PreparedExpression) {
            throw new XPathException("The function saxon:index() has changed to expect a function as its second argument");
        } else if (function instanceof FunctionItem) {
            FunctionItem fn = (FunctionItem) function;
            HashTrieMap imap = new HashTrieMap();
            Sequence[] functionArgs = SequenceTool.makeSequenceArray(1);
            SequenceIterator iter = arguments[0].iterate();
            Item next;
            while ((next = iter.next()) != null) {
                functionArgs[0] = next;
                // The function is called once per input item; its result may hold several keys, so
                // one item can be indexed under many keys.
                Sequence keys = dynamicCall(fn, context, functionArgs);
                // Keys are atomized, so a node returned by the function contributes its typed
                // value as the key.
                SequenceIterator keyIterator = new AtomizingIterator(keys.iterate());
                AtomicValue key;
                while ((key = (AtomicValue) keyIterator.next()) != null) {
                    GroundedValue existingVal = imap.get(key);
                    // The first item for a key is stored bare; only a second hit turns the entry
                    // into a ZenoSequence, which avoids wrapping every single-item entry.
                    if (existingVal == null) {
                        imap.initialPut(key, next);
                    } else if (existingVal instanceof ZenoSequence) {
                        // Appending to an existing ZenoSequence and re-putting it keeps items in
                        // input order under each key.
                        imap.initialPut(key, ((ZenoSequence) existingVal).append(next));
                    } else {
                        // The stored single item is copied into a new ZenoSequence before the new
                        // item is appended, so both are kept in order.
                        ZenoSequence zenoSeq = new ZenoSequence();
                        zenoSeq = zenoSeq.appendSequence(existingVal);
                        zenoSeq = zenoSeq.append(next);
                        imap.initialPut(key, zenoSeq);
                    }
                }
            }

            // If the function returns an empty sequence for an item, that item appears under no
            // key; an empty input gives an empty map.
            return imap;
        } else {
            throw new XPathException("Second argument of saxon:index must be a function item")
                    .withXPathContext(context);
        }

    }

}
