/*
 * Streams exists(...) by wrapping the expression in an ExistenceFeed subclass that emits exactly
 * one boolean: TRUE the first time action() runs, or FALSE from close() if action() never ran.
 * When the WatchManager allows early exit, the output is closed and streaming terminated as soon
 * as TRUE is known, because further input cannot change the answer.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ExistenceFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Expression exists($o/a/b)
 */
public class ExistsStreamer extends InspectionAdjunct implements FeedMaker {

    public ExistsStreamer() {
    }


    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed output, XPathContext context) throws XPathException {
        return new ExistsExistenceFeed(getExpression(), output, context, watchManager);
    }

    private static class ExistsExistenceFeed extends ExistenceFeed {
        /**
         * Set by the first action() so repeated calls append nothing more and close() knows a
         * result was already sent.
         */
        boolean found = false;
        boolean closed = false;
        WatchManager watchManager;

        protected ExistsExistenceFeed(Expression exp, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public void action() throws XPathException {
            if (!found) {
                getNextOutputter().append(BooleanValue.TRUE);
                found = true;
                if (watchManager.allowsEarlyExit()) {
                    // Recorded before closing so the later close() call skips closing the output a
                    // second time.
                    closed = true;
                    getNextOutputter().close();
                    getTerminator().terminate();
                }
            }
        }

        @Override
        public void close() throws XPathException {
            if (!found) {
                getNextOutputter().append(BooleanValue.FALSE);
            }
            if (!closed) {
                getNextOutputter().close();
            }
        }
    }
}
