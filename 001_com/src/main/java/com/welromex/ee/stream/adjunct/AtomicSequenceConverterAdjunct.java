/*
 * Streams an atomic sequence conversion by wrapping the expression's converter in a mapping
 * function and handing it to an ItemMappingFeed, so each item arriving from the streamed operand
 * is converted on its way to out.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.ItemMappingFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class AtomicSequenceConverterAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        AtomicSequenceConverter.AtomicSequenceMappingFunction mapper = new AtomicSequenceConverter.AtomicSequenceMappingFunction();
        // The converter must be set on the mapper before the feed is built.
        mapper.setConverter(((AtomicSequenceConverter) getExpression()).getConverter());
        return new ItemMappingFeed(getExpression(), out, context, mapper);
    }

}
