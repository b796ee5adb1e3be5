package com.welromex.functions.qt4;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.Parcel;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * saxon:array-member(): wraps the supplied sequence in a parcel, a single item holding it.
 */
public class ParcelFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The sequence is materialized so the parcel holds a grounded value. xsl:array unwraps
        // such a parcel into a single member.
        return new Parcel(arguments[0].materialize());
    }
}
