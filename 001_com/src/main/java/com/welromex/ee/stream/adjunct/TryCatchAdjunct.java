package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * An adjunct that performs streamed evaluation of a try/catch expression. The output of the try clause
 * is buffered; when a dynamic error occurs, the first matching catch clause is evaluated and its result
 * is written instead.
 */
public class TryCatchAdjunct extends TransmissionAdjunct implements FeedMaker {



     /**
     * Create a feed for streamed evaluation of the try/catch expression
     *
     * @param watchManager the manager that establishes watches for end nodes
     * @param out          the item feed to which results are to be written.
     * @param context      the dynamic context.
     * @return the item feed for the try/catch expression.
     */
    @Override
    public ItemFeed makeItemFeed(
            WatchManager watchManager,
            ItemFeed out,
            XPathContext context) throws XPathException {
        return new TryCatchFeed(getExpression(), out, context);
    }

   
    /**
     * ItemFeed class to implement streamed evaluation of a try/catch expression
     */
    public static class TryCatchFeed extends ItemFeed {
        /**
         * The feed to which the final results are written
         */
        private final ItemFeed originalResult;

        private boolean done = false;
        private boolean opened = false;

         /**
         * Create the ItemFeed.
         *
         * @param exp    this expression giving rise to the ItemFeed
         * @param out    the ItemFeed to which the results should be written.
         * @param context the dynamic context
         */
        TryCatchFeed(Expression exp, ItemFeed out, XPathContext context) {
            // The try output is buffered in a sequence collector instead of going to out. Nothing
            // reaches the real result until close, so a failure can still replace the whole
            // output.
            super(new ComplexContentOutputter(new SequenceCollector(out.getPipelineConfiguration())), context, true);
            setExpression(exp);
            originalResult = out;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            // The real result is opened at this point, but nothing is written to it until close or
            // until a catch clause runs.
            originalResult.open(terminator);
            getNextOutputter().open();
            opened = true;
        }

        @Override
        public void append(Item item) throws XPathException {
            getNextOutputter().append(item);
        }

        @Override
        public void close() throws XPathException {
            ComplexContentOutputter out = (ComplexContentOutputter)getNextOutputter();
            SequenceCollector collector = (SequenceCollector)out.getReceiver();
            collector.close();
            try {
                // Buffered items are replayed in order. An error during the replay is handled as
                // though the try clause had raised it.
                for (Item i : collector.getList()) {
                    originalResult.append(i);
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
            originalResult.close();
        }

        @Override
        public void dynamicError(/*@NotNull*/ XPathException err) throws XPathException {
            // A global error is not caught here. It is reset to non-global and rethrown.
            if (err.isGlobalError()) {
                err.setIsGlobalError(false);
                // fall through to report the error
            } else if (done) {
                // After a catch clause has been handled, later errors are ignored; a catch clause
                // runs at most once per feed.
                return;
            } else {
                if (!opened) {
                    // An error may occur before open, so the real result is opened first; the
                    // catch output needs an open destination.
                    open(new Terminator());
                }
                done = true;
                StructuredQName code = err.getErrorCodeQName();
                for (TryCatch.CatchClause clause : ((TryCatch) getExpression()).getCatchClauses()) {
                    // An error with no code is given the code XXXX9999 in the Saxon namespace, so
                    // that catch clauses have a name to test against.
                    if (code == null) {
                        // it's an internal error of some kind
                        code = new StructuredQName("saxon", NamespaceUri.SAXON, "XXXX9999");
                    }
                    // Clauses are tried in declaration order, and only the first match is
                    // evaluated, with the error bound as the current exception.
                    if (clause.nameTest.matches(code)) {
                        Expression caught = clause.catchOp.getChildExpression();
                        XPathContextMajor c2 = getContext().newContext();
                        c2.setCurrentException(err);
                        SequenceIterator iter = caught.iterate(c2);
                        processItems(iter, originalResult);
                        originalResult.close();
                        return;
                    }

                }

            }
            // When no clause matches, the error is marked as not yet reported so that an enclosing
            // handler reports it.
            err.setHasBeenReported(false);
            throw err;

        }

    }
}
