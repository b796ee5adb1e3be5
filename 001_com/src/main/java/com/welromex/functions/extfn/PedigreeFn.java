/*
 * Reports where a pedigree value came from as a map. The map has entries "container", "index" and
 * "key", and each entry appears only when the pedigree holds a value for it. An input that is not
 * a PedigreeValue, including an empty argument, gives an empty sequence.
 */
package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.Pedigree;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;

public class PedigreeFn extends SystemFunction {

    public PedigreeFn() {

    }

    /**
     * Call method to invoke the function
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item in = arguments[0].head();
        if (in instanceof PedigreeValue) {
            DictionaryMap result = new DictionaryMap();
            Pedigree pedigree = ((PedigreeValue)in).getPedigree();
            if (pedigree.getContainer() != null) {
                result.initialPut("container", (Item) pedigree.getContainer());
            }
            // The value -1 marks an absent index. A stored 0-based index of 2 is reported as 3.
            if (pedigree.getIndex() != -1) {
                // The index is returned 1-based
                result.initialPut("index", Int64Value.makeIntegerValue(pedigree.getIndex() + 1));
            }
            // A map with none of the three entries is still returned when the pedigree records
            // nothing.
            if (pedigree.getKey() != null) {
                result.initialPut("key", pedigree.getKey());
            }
            return result;
        } else {
            return EmptySequence.getInstance();
        }
    }

}
