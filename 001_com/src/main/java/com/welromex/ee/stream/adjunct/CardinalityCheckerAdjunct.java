package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.CardinalityCheckingFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * This class implements streaming support for a cardinality checker; the checking itself
 * is done by a CardinalityCheckingFeed.
 */

public class CardinalityCheckerAdjunct extends TransmissionAdjunct implements FeedMaker {

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // No watch is offered; streaming goes through the feed from makeItemFeed.
        return null;
    }

    /**
     * Get the streamability of programming constructs. This generally takes account of the context item
     * expression (".") occurring free within the expression.
     *
     * @param contextInfo the expected type of the context item if it is present
     * @param reasons     a list which must be populated by the method with reason(s) why the expression
     *                    is not streamable
     * @return a value indicating whether the expression is streamable or not,
     * and if not, why not.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The check does not change posture or sweep, so the result is that of the checked
        // expression.
        return Streamability.getStreamability(((CardinalityChecker) getExpression()).getBaseExpression(), contextInfo, reasons);
    }

    /**
     * Make the appropriate kind of ItemFeed for this expression
     *
     * @param watchManager the registry for nested watches
     * @param out the sink into which the output of this instruction is to be written
     * @param context the dynamic context
     * @return the appropriate ItemFeed to receive events for this expression
     * @throws XPathException if there are static errors, e.g. in the pattern
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // The feed passes items through to out and reports an error when their count does not fit
        // the required cardinality.
        return new CardinalityCheckingFeed(getExpression(), out, context);
    }
}
