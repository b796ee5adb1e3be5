/*
 * Streams a general comparison over one streamed operand. When a feed is made, the comparison's
 * singleton operator chooses an equality feed, an inequality feed or, for any other operator, a
 * minimax feed. streamedArg says which operand is streamed and is passed unchanged to the chosen
 * feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FeedMakerDelegate;
import com.welromex.ee.stream.feed.GeneralComparisonEqualityFeed;
import com.welromex.ee.stream.feed.GeneralComparisonInequalityFeed;
import com.welromex.ee.stream.feed.GeneralComparisonMinimaxFeed;

import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.parser.Token;

public class GeneralComparisonAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(int streamedArg) {
        return new FeedMakerDelegate((watchManager, out, context) -> {
            // The operator is read inside the lambda, so it is taken from the expression when each
            // feed is created, not when getFeedMaker is called.
            int op = ((GeneralComparison) getExpression()).getSingletonOperator();
            if (op == Token.FEQ) {
                return new GeneralComparisonEqualityFeed(watchManager, getExpression(), streamedArg, out, context);
            } else if (op == Token.FNE) {
                return new GeneralComparisonInequalityFeed(watchManager, getExpression(), streamedArg, out, context);
            } else {
                return new GeneralComparisonMinimaxFeed(watchManager, getExpression(), streamedArg, out, context);
            }
        });
    }
}
