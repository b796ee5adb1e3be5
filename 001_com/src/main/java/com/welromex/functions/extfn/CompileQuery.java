/*
 * Compiles the query text in a new static query context obtained from the configuration and
 * returns the XQueryExpression wrapped as an external object. Compilation errors surface as the
 * XPathException thrown by compileQuery; nothing is evaluated here.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * saxon:compile-query(): compiles a query for later use by saxon:query().
 */
public class CompileQuery extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String query = arguments[0].head().getStringValue();
        StaticQueryContext sqc = context.getConfiguration().newStaticQueryContext();
        XQueryExpression exp = sqc.compileQuery(query);
        return new ObjectValue<>(exp, XQueryExpression.class);
    }
}
