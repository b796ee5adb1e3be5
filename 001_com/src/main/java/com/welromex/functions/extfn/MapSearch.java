/*
 * Walks an XDM value recursively and collects a record for each map that holds the given key and
 * whose value passes an optional test function. The walk descends into every array member and
 * every map entry value; items that are neither arrays nor maps are skipped. Each hit is a map
 * with entries "key", "value" and "map". Hits follow depth-first order, with a map's own hit ahead
 * of hits inside its values. Maps and arrays that are not already PedigreeValue instances are
 * wrapped first, so the recorded "map" is the wrapped form.
 */
package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.PedigreeArrayItem;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Search an XDM 3.1 structured value for maps that meet given criteria
 */

public class MapSearch extends SystemFunction {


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
        List<Item> result = new ArrayList<>();
        AtomicValue key = (AtomicValue) arguments[1].head();
        // With no third argument the tester is null, and every map containing the key counts as a
        // hit.
        FunctionItem tester = arguments.length > 2 ? (FunctionItem) arguments[2].head() : null;
        // The result list is shared across all recursive calls and filled in visiting order.
        processSequence(arguments[0].materialize(), key, tester, context, result);
        return SequenceExtent.makeSequenceExtent(result);
    }

    private void processSequence(GroundedValue seq, AtomicValue key, FunctionItem tester, XPathContext context, List<Item> result) throws XPathException {
        // Each nested member or entry value is materialized before it is iterated.
        seq = seq.materialize();
        SequenceIterator iter = seq.iterate();
        Item item;
        while ((item = iter.next()) != null) {
            if (item instanceof ArrayItem) {
                ArrayItem array = (ArrayItem) item;
                // Wrapping happens before the members are visited, so nested values are reached
                // through the wrapped array.
                if (!(array instanceof PedigreeValue)) {
                    array = new PedigreeArrayItem(array);
                }
                for (GroundedValue member : array.members()) {
                    processSequence(member, key, tester, context, result);
                }
            } else {
                if (item instanceof MapItem) {
                    MapItem map = (MapItem) item;
                    if (!(map instanceof PedigreeValue)) {
                        map = new PedigreeMapItem(map);
                    }
                    // A null from get means the map has no entry for the key, and no test is run.
                    GroundedValue value = map.get(key);
                    if (value != null) {
                        // The tester is called with the entry's value, and the first item of its
                        // result is cast to BooleanValue.
                        Sequence test = tester == null ? BooleanValue.TRUE : tester.call(context, new Sequence[]{value});
                        if (((BooleanValue) test.head()).getBooleanValue()) {
                            DictionaryMap hit = new DictionaryMap();
                            hit.initialPut("key", key);
                            hit.initialPut("value", value);
                            hit.initialPut("map", map);
                            result.add(hit);
                        }
                    }
                    // Every entry value is searched, including the value of a hit. With key "a",
                    // the map {"a": {"a": 1}} gives two hits: the outer one with value {"a": 1},
                    // then the inner one with value 1.
                    for (KeyValuePair entry : map.keyValuePairs()) {
                        processSequence(entry.value, key, tester, context, result);
                    }
                }
            }
        }
    }
}
