package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;

/**
* This class is an adjunct associated with a Literal
*/

public class LiteralAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * A literal reads nothing from the stream, so it is always grounded and motionless.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        Literal exp = (Literal) getExpression();
        // An empty-sequence literal must match nothing; a node test on ErrorType, which has no
        // instances, never selects a node.
        if (Literal.isEmptySequence(exp)) {
            return new NodeTestPattern(ErrorType.getInstance());
        } else {
            return super.toStreamingPattern(config);
        }
    }

    /**
     * Create a ItemFeed, which will create a watch on its inner content, or "adopt" a watch if it is able.
     *  @param watchManager the watch manager that takes care of fraught adopters or cross-threading
     * @param out          the next feed in the pipeline
     * @param context      (supplied for convenience)
     * @return the newly created feed, looking expectantly at the watch manager
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new LiteralItemFeed(getExpression(), out, context);
    }

    public class LiteralItemFeed extends ItemFeed {

        LiteralItemFeed(Expression exp, ItemFeed out, XPathContext context) {
            super(exp, out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            // The literal's value is emitted as soon as the feed opens, not in response to
            // streamed input; an empty literal emits nothing.
            super.open(terminator);
            Outputter out = getNextOutputter();
            if (!Literal.isEmptySequence(getExpression())) {
                GroundedValue value = ((Literal) getExpression()).getGroundedValue();
                // A single item is appended directly; a longer sequence is iterated item by item.
                if (value instanceof Item) {
                    out.append((Item)value);
                } else {
                    SequenceIterator iter = value.iterate();
                    processItems(iter, out);
                }
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // no-op: incoming items are ignored, the literal supplies its own value
        }

    }
}
