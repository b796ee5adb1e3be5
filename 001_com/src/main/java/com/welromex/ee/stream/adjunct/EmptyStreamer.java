/*
 * Streams exists-style tests inverted for empty(...) by wrapping the expression in an
 * ExistenceFeed subclass that emits exactly one boolean: FALSE the first time action() runs, or
 * TRUE from close() if action() never ran. When the WatchManager allows early exit, the output is
 * closed and streaming terminated as soon as FALSE is known, since later input cannot change the
 * answer.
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
 * Expression empty($o/a/b)
 */
public class EmptyStreamer extends InspectionAdjunct implements FeedMaker {

    public EmptyStreamer() {
    }


    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed output, XPathContext context) throws XPathException {
        return new EmptyExistenceFeed(getExpression(), output, context, watchManager);
    }

    private static class EmptyExistenceFeed extends ExistenceFeed {
        /**
         * Set by the first action() so repeated calls append nothing more and close() knows a
         * result was already sent.
         */
        boolean found = false;
        boolean closed = false;
        WatchManager watchManager;

        protected EmptyExistenceFeed(Expression exp, ItemFeed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public void action() throws XPathException {
            if (!found) {
                getNextOutputter().append(BooleanValue.FALSE);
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
                getNextOutputter().append(BooleanValue.TRUE);
            }
            if (!closed) {
                getNextOutputter().close();
            }
        }
    }
}
