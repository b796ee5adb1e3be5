/*
 * Gives an XPath for-expression a static streamability check and a push-style feed that runs the
 * loop body once for each incoming item. computeStreamability defers to the superclass result only
 * when the binding sequence is grounded. Otherwise it records a reason and reports roaming and
 * free-ranging. At run time the feed binds each appended item to the range variable's local slot
 * and passes every item the body yields to the next outputter.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class ForExpressionAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        ForExpression exp = (ForExpression) getExpression();
        // Only the binding sequence's posture is examined here, because the range variable would
        // hold whatever that sequence delivers while the body runs.
        Posture p = Streamability.getStreamability(exp.getSequence(), contextInfo, reasons).getPosture();
        if (p == Posture.GROUNDED) {
            return super.computeStreamability(contextInfo, reasons);
        }
        if (reasons != null) {
            String desc;
            // Variables that the system generates have no user-visible name, so the reason quotes
            // the sequence expression itself instead.
            if (exp.getVariableQName().hasURI(NamespaceUri.SAXON_GENERATED_VARIABLE)) {
                desc = exp.getSequence().toShortString();
            } else {
                desc = "bound to the variable $" + exp.getVariableName();
            }
            reasons.add("The expression " + desc +
                        " is capable of delivering streamed nodes" +
                        " (line " + getExpression().getLocation().getLineNumber() + ")");
        }
        // This result is reached for every posture except grounded.
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ForExpressionFeed(getExpression(), out, context);
    }

    public static class ForExpressionFeed extends ItemFeed {

        public ForExpressionFeed(Expression expr, ItemFeed out, XPathContext context) {
            super(expr, out, context);
        }

        @Override
        public void append(Item item) throws XPathException {
            // bind the range variable to the incoming item, then evaluate the loop body
            getContext().setLocalVariable(((ForExpression) getExpression()).getLocalSlotNumber(), item);
            // The body is evaluated in the same context that holds the binding, so the slot must
            // be set before iterate is called. Each append overwrites the previous item's binding.
            SequenceIterator iter = ((ForExpression) getExpression()).getAction().iterate(getContext());
            processItems(iter, getNextOutputter());
        }

    }
}
