/*
 * Lists the annotations of a function item as maps: call takes the function from the first
 * argument and builds one map per annotation, in the order getAnnotations yields them.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * saxon:function-annotations(): returns one map per annotation of the supplied function, holding
 * the annotation's name under "name" and its parameters under "params".
 */
public class FunctionAnnotations extends SystemFunction {

    /**
     * Describes each result entry as map(xs:string, item()*), wide enough for a QName under "name"
     * and any parameter sequence under "params".
     */
    public static final MapType RETURN_TYPE = new MapType(BuiltInAtomicType.STRING, SequenceType.ANY_SEQUENCE);

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        FunctionItem fn = (FunctionItem) arguments[0].head();
        List<Item> result = new ArrayList<>();
        // A function without annotations leaves the list empty, so the result is the empty
        // sequence.
        for (Annotation ann : fn.getAnnotations()) {
            DictionaryMap map = new DictionaryMap();
            map.initialPut("name", new QNameValue(ann.getAnnotationQName(), BuiltInAtomicType.QNAME));
            // The parameters are copied into a fresh list before being wrapped as a sequence.
            map.initialPut("params", SequenceExtent.makeSequenceExtent(new ArrayList<Item>(ann.getAnnotationParameters())));
            result.add(map);
        }
        return SequenceExtent.makeSequenceExtent(result);
    }
}
