/*
 * Streams index-of over its first argument. Items arrive in order, each is compared with the
 * search value, and the item's 1-based position is emitted when they are equal. Only argument 0
 * gets this feed; any other argument uses the default feed maker. open prepares the comparer,
 * evaluates the search value and resets the counter, and append then does the counting and
 * comparing.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;

public class IndexOfStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) {
        // When argument 0 is streamed, this adjunct acts as its own FeedMaker.
        return arg == 0 ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new IndexOfFeed(getExpression(), out, context);
    }

    private static class IndexOfFeed extends ItemFeed {

        private AtomicValue search;
        private AtomicComparer comparer;
        private int count;

        IndexOfFeed(Expression expr, ItemFeed result, XPathContext context) {
            super(expr, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall call = (SystemFunctionCall)getExpression();
            SystemFunction fn = call.getTargetFunction();
            // An IndexOf target supplies its own comparer. For any other target, the last argument
            // is evaluated as a collation name, and an unknown name raises FOCH0002.
            if (fn instanceof IndexOf) {
                comparer = ((IndexOf)fn).getAtomicComparer(getContext());
            } else {
                Expression collationArg = call.getArg(call.getArity() - 1);
                String collationName = collationArg.evaluateAsString(getContext()).toString();
                StringCollator collator = getContext().getConfiguration().getCollation(collationName);
                if (collator == null) {
                    dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                }
                comparer = new GenericAtomicComparer(collator, getContext());
            }
            Expression searchArg = call.getArg(1);
            // The search value is evaluated once per open from argument 1 and reused for every
            // streamed item.
            search = (AtomicValue)searchArg.evaluateItem(getContext());
            count = 0;
        }

        @Override
        public void append(Item item) throws XPathException {
            // Once the feed has failed, later items are ignored and are not counted.
            if (!hasFailed()) {
                // The count rises before the comparison, so every item counts whether or not it
                // matches. For example, items (a, b, a) searched for a emit 1 and then 3.
                count++;
                if (comparer.comparesEqual((AtomicValue)item, search)) {
                    getNextOutputter().append(new Int64Value(count));
                }
            }
        }

    }
}
