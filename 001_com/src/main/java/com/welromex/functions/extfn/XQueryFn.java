/*
 * Compiles a query string when the function is called and returns a function item of arity 2 that
 * runs that query. Each invocation of the returned function builds a fresh dynamic context. It
 * sets the optional first argument as the context item and binds each entry of the second
 * argument, a map keyed by QName, as a query parameter. The result is then delivered lazily.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;

public class XQueryFn extends SystemFunction {

    /**
     * Compile the supplied query and return a function item that runs it, taking an optional
     * context item and a map of query parameters.
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String query = arguments[0].head().getStringValue();
        StaticQueryContext sqc = context.getConfiguration().newStaticQueryContext();
        // Compile errors surface here, during the outer call, before the returned function is ever
        // invoked.
        final XQueryExpression exp = sqc.compileQuery(query);

        // The compiled query is captured and reused. Each invocation gets its own
        // DynamicQueryContext, so context items and parameters are never shared between runs.
        Callable callable = new CallableDelegate((cxt, args) -> {
                DynamicQueryContext dqc = new DynamicQueryContext(cxt.getConfiguration());
                Item arg0 = args[0].head();
                // With an empty first argument, the query runs without a context item.
                if (arg0 != null) {
                    dqc.setContextItem(arg0);
                }

                // The declared function type requires map(xs:QName, item()*), which is what makes
                // the key cast valid. For example, an entry with key QName('', 'x') and value 3
                // binds the external variable $x to 3.
                MapItem paramMap = (MapItem)args[1].head();
                for (KeyValuePair kvp : paramMap.keyValuePairs()) {
                    QNameValue key = (QNameValue)kvp.key;
                    GroundedValue value = kvp.value;
                    dqc.setParameter(key.getStructuredQName(), value);
                }
                SequenceIterator iter = exp.iterator(dqc);
                // Query evaluation proceeds only as the returned sequence is consumed.
                return new LazySequence(iter);
            });

        // The arity of 2 matches the two argument types declared in functionType.
        return new CallableFunction(2, callable, functionType);
    }

    private static MapType paramMap = new MapType(BuiltInAtomicType.QNAME, SequenceType.ANY_SEQUENCE);

    /**
     * Signature of the returned function: (item()?, exactly one QName-keyed map) returning
     * item()*.
     */
    public static FunctionItemType functionType = new SpecificFunctionType(
            new SequenceType[] {SequenceType.OPTIONAL_ITEM, new SequenceType(paramMap, StaticProperty.EXACTLY_ONE)},
            SequenceType.ANY_SEQUENCE
    );
}
