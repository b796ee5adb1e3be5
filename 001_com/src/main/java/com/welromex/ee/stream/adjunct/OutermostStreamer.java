package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

/**
 * The special function fn:outermost
 */
public class OutermostStreamer extends FilteringAdjunct implements FeedMaker {

    public OutermostStreamer() {
    }

    /**
     * <p>Compute the actual streamability properties.</p>
     *
     * <p>The method uses the streamability rules from the XSLT specification to determine
     * the streamability properties of an expression. These rules are defined in terms of the
     * streamability of the subexpressions of the expression.</p>
     *
     * @param contextInfo records type and streamability properties of the context item
     * @param reasons     for information: a list which will be populated with reasons
     *                    why the expression cannot be streamed (optional)
     * @return the computed streamability properties of the expression
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        PostureAndSweep ps = super.computeStreamability(contextInfo, reasons);
        // Outermost nodes never contain one another, so a crawling input yields a striding result;
        // other postures pass through unchanged.
        if (ps.getPosture() == Posture.CRAWLING) {
            return new PostureAndSweep(Posture.STRIDING, ps.getSweep());
        } else {
            return ps;
        }
    }


    /**
     * Create the filter that removes non-outermost nodes
     *
     * @param context    The dynamic context of the transformation, as always
     * @param out destination for the result
     * @return the filter
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs
     */

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) throws XPathException {
        return new OutermostFilter();
    }


    /**
     * Filter to remove non-outermost elements
     */

    private static class OutermostFilter implements FilteringFeed.Filter {

        /**
         * Last node that was kept. Nodes arrive in document order, so any later descendant of it
         * is non-outermost.
         */
        private NodeInfo previous = null;

        /**
         * The node that is currently being tested. This will be a node (for example, an element or processing instruction)
         * on which a trigger has matched. The aim is to filter out nodes which have ancestors that also appear in the
         * selected group.
         *
         * @param item The current.
         * @return the test result
         */
        @Override
        public FilteringFeed.FilterResult matches(Item item, int position) {
            // Only the most recently kept node is compared. This relies on document order: once a
            // node is not a descendant of previous, no later node can be a descendant of an
            // earlier kept node either. The first item is always kept.
            if (previous != null && Navigator.isAncestorOrSelf(previous, (NodeInfo) item)) {
                return FilteringFeed.FilterResult.SKIP;
            } else {
                // The cast assumes every item is a node; an atomic item causes a
                // ClassCastException.
                previous = (NodeInfo) item;
                return FilteringFeed.FilterResult.MATCHES;
            }
        }
    }

}
