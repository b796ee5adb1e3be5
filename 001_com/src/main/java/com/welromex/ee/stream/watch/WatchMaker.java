package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A WatchMaker is a factory for the watch that evaluates a streamed expression: the streaming
 * adjunct of an expression supplies one, and it is invoked each time the expression is to be
 * evaluated against the stream.
 */
@FunctionalInterface
public interface WatchMaker {

    /**
     * Make a watch for evaluating the expression
     *
     * @param watchManager the watch manager for the streamed document
     * @param out          the feed to which the results of the expression are written
     * @param context      the dynamic context
     * @return a trigger, not yet opened or registered
     * @throws XPathException if the watch cannot be made
     */
    Trigger makeWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException;
}
