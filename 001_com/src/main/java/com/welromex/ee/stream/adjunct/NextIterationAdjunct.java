package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FeedMakerDelegate;
import com.welromex.ee.stream.feed.NextIterationFeed;

/**
 * Streaming adjunct for xsl:next-iteration.
 */
public class NextIterationAdjunct extends StreamingAdjunct {

    public NextIterationAdjunct() {
    }

    /**
     * Ask this adjunct to construct a FeedMaker
     *
     * @param arg the operand for which a FeedMaker is required (0-based)
     * @return a FeedMaker that makes a NextIterationFeed for this arg.
     */
    @Override
    public FeedMaker getFeedMaker(int arg) {
        // Every call makes a new delegate whose feeds carry the operand index arg.
        return new FeedMakerDelegate((watchManager, out, context) -> {
                    return new NextIterationFeed(getExpression(), out, context, arg);
                });
    }
}
