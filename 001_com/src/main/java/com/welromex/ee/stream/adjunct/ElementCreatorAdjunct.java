package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ElementCreatorFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for element constructors; it can act as its own FeedMaker when the streamed
 * input arrives through the content expression.
 */
public class ElementCreatorAdjunct extends ParentConstructorAdjunct implements FeedMaker {


    /**
     * Get a FeedMaker that can be used construct an ItemFeed
     *
     *
     * @param slot
     * @return null if none is available
     */
    @Override
    public FeedMaker getFeedMaker(int slot) throws XPathException {

          ElementCreator exp = (ElementCreator) getExpression();
          // Only when the consuming operand is the content expression can items be fed straight
          // into the element being built; any other consuming operand falls back to the default
          // feed maker.
          if (Streamability.getConsumingOperand(exp).getChildExpression() == exp.getContentExpression()) {
              return this;
          }
          // otherwise the expression requires grounded input
          return getDefaultFeedMaker(slot);
    }

    /**
     * Get an ItemFeed that can evaluate an expression in streaming mode, using a streaming underlying
     * streaming algorithm
     *
     *
     * @param watchManager
     * @param output
     * @param context
     * @return an ItemFeed that consumes the input sequence of items or documents selected from the input
     * and sends a sequence of output documents to the output item feed
     * @throws XPathException
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed output, XPathContext context) throws XPathException {
        // The feed wraps each incoming item sequence as the content of a newly constructed element
        // sent to output.
        return new ElementCreatorFeed(getExpression(), output, context);
    }
}
