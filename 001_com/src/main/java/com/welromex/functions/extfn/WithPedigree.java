/*
 * Wraps a map or array argument in a pedigree-carrying item. Any other item is returned unchanged.
 */
package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.PedigreeArrayItem;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class WithPedigree extends SystemFunction {

    @Override
    public Item call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item in = arguments[0].head();
        Item out = makeRootWithPedigree(in);
        // makeRootWithPedigree returns null for items that are neither maps nor arrays, and the
        // input is then returned as supplied.
        return out == null ? in : out;
    }

    public static FunctionItem makeRootWithPedigree(Item root) {
        // The wrapper class follows the item's kind, a map or an array. Returning null instead of
        // throwing lets callers decide how to handle other items.
        if (root instanceof MapItem) {
            return new PedigreeMapItem((MapItem)root);
        } else if (root instanceof ArrayItem) {
            return new PedigreeArrayItem((ArrayItem)root);
        } else {
            // neither a map nor an array: no pedigree
            return null;
        }
    }

}
