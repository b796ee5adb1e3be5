package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemCheckingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.trans.XPathException;

/**
 * ItemCheckerAdjunct is a specialised Adjunct for an ItemChecker expression, passing each
 * item to an ItemCheckingFeed
 */
public class ItemCheckerAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Compute the streamability of the expression
     *
     * @param contextInfo context information
     * @param reasons     used to return reasons for non-streamability
     * @return the Posture and Sweep of the expression
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // The result is the base expression's streamability unless the required type forces a
        // change.
        ItemChecker expr = (ItemChecker) getExpression();
        PostureAndSweep base = Streamability.getStreamability(
                expr.getBaseExpression(),
                contextInfo,
                reasons);
        // A document-node test with element content cannot be decided at the start of the
        // document, so a streamable base becomes non-streamable. A base that is already roaming or
        // free-ranging is returned unchanged.
        if (base.getPosture() != Posture.ROAMING && base.getSweep() != Sweep.FREE_RANGING
                && expr.getRequiredType() instanceof DocumentNodeTest) {
            if (reasons != null) {
                reasons.add("The node-test " + expr.getRequiredType() + " requires look-ahead");
            }
            return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
        }
        return base;
    }

    /**
     * Make a push-mode ItemFeed for this expression.
     *
     * @param watchManager The object that determines the streaming rules
     * @param out          The output ItemFeed that receives the streamed nodes
     * @param context      The dynamic context for the transformation or query.
     * @return an ItemFeed implementing the transformation logic of this expression,
     * returning its output to the specified ItemFeed
     * @throws net.sf.saxon.trans.XPathException if compile time errors are found
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        // The checking itself is done item by item by the feed as items pass through.
        return new ItemCheckingFeed(getExpression(), out, context);
    }
}
