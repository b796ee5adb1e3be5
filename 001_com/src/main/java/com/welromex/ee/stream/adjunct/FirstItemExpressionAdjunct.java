package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for an expression that selects the first item of a sequence.
 */

public class FirstItemExpressionAdjunct extends FilteringAdjunct implements FeedMaker {

    /**
     * Negotiate streamability for this kind of expression.
     *
     * @param contextInfo
     * @param reasons
     * @return the posture of the type, or POSTURE_ROAMING_FREE_RANGING if it is not subtree-streamable.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // This expression can downgrade the posture from crawling to striding
        if (ps.getPosture() == Posture.CRAWLING) {
            // Selecting just one item means the result cannot hold nested nodes, so a crawling
            // posture is reported as striding.
            return new PostureAndSweep(Posture.STRIDING, ps.getSweep());
        } else {
            return ps;
        }
    }

    /**
     * Create the filter which is implicit in the class selected
     *
     * @param context dynamic evaluation context
     * @param out     where the filtered output is sent
     * @return the Filter
     */
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        return new FilteringFeed.FilterLambda((item, position) -> {
            // After the first item, DONE is returned so that the rest of the input can be skipped
            // rather than tested.
            if (position == 1) {
                return FilteringFeed.FilterResult.MATCHES;
            } else {
                return FilteringFeed.FilterResult.DONE;
            }
        });
    }


}
