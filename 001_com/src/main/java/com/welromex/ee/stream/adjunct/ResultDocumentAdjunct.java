/*
 * Gives an xsl:result-document instruction a dedicated streaming feed when its content expression
 * is consuming, and otherwise uses the inherited feed maker. The feed calls the instruction's
 * processLeft before any streamed content arrives, which opens the result destination, and keeps
 * the receiver it returns in next. processRight then ends that document and closes the receiver.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FeedMakerDelegate;
import com.welromex.ee.stream.feed.ItemFeed;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.trans.XPathException;

/**
 * A streaming adjunct for an xsl:result-document instruction
 */
public class ResultDocumentAdjunct extends ParentConstructorAdjunct {

    public ResultDocumentAdjunct() {
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        ResultDocument inst = (ResultDocument) getExpression();
        // Only a consuming content sweep gets the dedicated feed; any other sweep falls through to
        // the superclass, whatever the argument number.
        if (Streamability.getSweep(inst.getContentExpression()) == Sweep.CONSUMING) {
            // A new ResultDocumentFeed is built on each call, and the watch manager is not used.
            return new FeedMakerDelegate((watchManager, out, context) ->
                    new ResultDocumentFeed(getExpression(), out, context));
        } else {
            return super.getFeedMaker(arg);
        }
    }

    public static class ResultDocumentFeed extends ComplexNodeEventFeed {

        public ResultDocumentFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            // Open the result destination before the streamed content arrives
            ResultDocument instr = (ResultDocument) getExpression();
            next = instr.processLeft(context);
        }

        @Override
        protected void processRight(XPathContext context) throws XPathException {
            try {
                next.endDocument();
            } catch (XPathException err) {
                // The dynamic context is attached so the error reports where it arose. If
                // endDocument throws, the close call below is never reached.
                throw err.withXPathContext(context);
            }
            next.close();
        }
    }


}
