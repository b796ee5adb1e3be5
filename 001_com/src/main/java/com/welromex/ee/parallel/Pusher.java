package com.welromex.ee.parallel;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Contract for delivering an expression's result in push mode, by writing it to an Outputter.
 */
public interface Pusher {

    /**
     * Deliver the content of this expression to a supplied Outputter
     *
     * @param output  the destination for the result
     * @param context the dynamic evaluation context
     * @throws XPathException if any dynamic error occurs
     */
    void push(Outputter output, XPathContext context) throws XPathException;
}
