package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingFilterExpressionFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FeedMakerDelegate;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FilterIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.TypeHierarchy;

/**
 * An item feed that consumes an input sequence and passes to the next item feed the subsequence of the input
 * for which a predicate is true.
 */
public class FilterExpressionAdjunct extends FilteringAdjunct {

    /**
     * Set whenever the expression is assigned; it decides whether getFeedMaker returns a buffering
     * feed.
     */
    boolean isBuffering;

    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        // the input must be buffered if the predicate has dependency bit 8
        isBuffering = (((FilterExpression)getExpression()).getActionExpression().getDependencies() & 8) != 0;
    }

    /**
     * Negotiate streamability for a sequence expression.
     *
     *
     * @param contextInfo
     * @param reasons
     * @return the posture of the sequence, or POSTURE_ROAMING_FREE_RANGING if it is not subtree-streamable.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        FilterExpression exp = (FilterExpression) getExpression();
        Expression start = exp.getSelectExpression();
        Expression filter = exp.getActionExpression();
        PostureAndSweep startPS = Streamability.getStreamability(start, contextInfo, reasons);
        // The predicate is assessed with the selected items as context item, carrying the posture
        // of the select expression.
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(start.getItemType(), false, startPS.getPosture());
        PostureAndSweep filterPS = Streamability.getStreamability(filter, info, reasons);
        // A motionless predicate leaves the posture and sweep of the select expression unchanged;
        // any other predicate makes the whole filter non-streamable.
        if (filterPS.getSweep() == Sweep.MOTIONLESS) {
            return startPS;
        } else {
            if (reasons != null) {
                reasons.add("Predicate [" + filter.toShortString() + "] at line " + filter.getLocation().getLineNumber() + " is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
    }

    /**
     * Convert a streamable filter expression to a streaming pattern
     *
     * @param config supplies the Configuration
     * @return null if no conversion to a streaming pattern is possible
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        FilterExpression exp = (FilterExpression) getExpression();
        TypeHierarchy th = config.getTypeHierarchy();
        Expression base = exp.getSelectExpression();
        Expression filter = exp.getFilter();
        // The predicate is checked against the default context info, and only a motionless one can
        // become part of a pattern.
        PostureAndSweep fs = Streamability.getStreamability(filter, ContextItemStaticInfoEE.DEFAULT, null);
        if (fs.getSweep() != Sweep.MOTIONLESS) {
            return null;
        }
        Pattern basePattern = Streamability.toStreamingPattern(base, config);
        if (basePattern == null) {
            return null;
        }
        if (exp.isPositional(th)) {
            // If the predicate checks for position, there's no streaming pattern.
            return null;
        }
        // We also must ensure that the filter doesn't read any local variables.
        // This test for presence of local variables is cheap but not 100% precise, but it's safe.
        if (ExpressionTool.containsLocalVariableReference(exp)) {
            return null;
        }
        // The result matches what the base pattern matches, restricted to nodes for which the
        // filter is true.
        return new BasePatternWithPredicate(basePattern, filter);
    }

    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, ItemFeed out) {
        return new PredicateFilter(((FilterExpression) getExpression()).getActionExpression(), context);
    }

    @Override
    public FeedMaker getFeedMaker(int slot) throws XPathException {
        FilterExpression f = (FilterExpression) getExpression();
        if (isBuffering) {
            // A buffering feed is used when the predicate has dependency bit 8; otherwise the
            // ordinary filtering feed applies.
            return new FeedMakerDelegate((watchManager, out, context) -> new BufferingFilterExpressionFeed(getExpression(), out, context));
        } else {
            return super.getFeedMaker(slot);
        }
    }

    /**
     * Evaluates the predicate for each item, with that item and its position as context in a
     * private minor context.
     */
    private static class PredicateFilter implements FilteringFeed.Filter {
        private final Expression predicate;
        private final XPathContext context;
        private final ManualIterator iter;

        public PredicateFilter(Expression predicate, XPathContext context) {
            this.predicate = predicate;
            // A minor context is used so that setting the current iterator does not change the
            // caller's context.
            this.context = context.newMinorContext();
            iter = new ManualIterator();
            this.context.setCurrentIterator(iter);
        }

        /**
         * Test whether an item matches the filter
         *
         * @param item     the item to be tested
         * @param position the position of the item in the sequence, starting at 1
         * @return MATCHES if the item matches the predicate; SKIP if it doesn't
         */
        @Override
        public FilteringFeed.FilterResult matches(Item item, int position) throws XPathException {
            iter.setContextItem(item);
            iter.setPosition(position);
            SequenceIterator predicateValue = predicate.iterate(context);
            // The predicate value is tested positionally, so a numeric predicate matches only when
            // it equals the position.
            boolean matches = FilterIterator.testPredicateValue(predicateValue, position, predicate);
            return matches ? FilteringFeed.FilterResult.MATCHES : FilteringFeed.FilterResult.SKIP;
        }
    }

}
