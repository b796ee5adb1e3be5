package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.trans.XPathException;

/**
 * An adjunct for handling the document node constructor instruction in streaming mode
 */
public class DocumentInstrAdjunct extends ParentConstructorAdjunct implements FeedMaker {

    /**
     * Make an item feed for this expression
     * @param watchManager Controls the parallel execution of streaming inner loops
     * @param out the output receiver
     * @param context the dynamic evaluation context for the function
     * @return the input receiver
     * @throws XPathException if processing fails
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new DocumentInstrFeed(getExpression(), out, context);
    }


    /**
     * ItemFeed representing the document instruction
     */

    public static class DocumentInstrFeed extends ComplexNodeEventFeed {

        /**
         * processLeft and processRight bracket the streamed content with startDocument and
         * endDocument.
         */
        public DocumentInstrFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            DocumentInstr exp = (DocumentInstr) getExpression();
            try {
                // When types are not preserved, the document validator wraps the previous
                // receiver. Later events, including startDocument, then pass through validation
                // first.
                if (!exp.isPreservingTypes()) {
                    Receiver validator = context.getConfiguration().getDocumentValidator(next,
                            exp.getStaticBaseURIString(),
                            exp.getValidationOptions(),
                            exp.getLocation());
                    next = new ComplexContentOutputter(validator);
                }
                next.startDocument(0);
            } catch (XPathException e) {
                // Location and context are added to the error only where absent.
                dynamicError(e.maybeWithLocation(exp.getLocation()).maybeWithContext(context));
            }
        }

        @Override
        protected void processRight(XPathContext context) throws XPathException {
            // Goes to the same, possibly validating, receiver that received startDocument.
            next.endDocument();
        }


    }

}
