/*
 * When a let binding consumes the stream, getWatchMaker inverts the binding expression into a
 * route and puts a push action in front of it. That action's feed buffers every streamed event and
 * item into a grounded sequence. When the feed closes, the sequence is stored in the variable's
 * local slot and the let action is evaluated in push mode into the result feed. For a
 * non-consuming binding, watch construction is delegated to another adjunct. computeStreamability
 * may first lower the binding operand's usage to INSPECTION, so that the general analysis sees the
 * narrower usage.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This class is an adjunct associated with a LetExpression. When the bound sequence is consuming,
 * its value is collected from the stream before the action is evaluated.
 */

public class LetExpressionAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The streamed part here is the bound sequence, not the action; the action only runs
        // later, from the buffering feed's close().
        Expression select = ((LetExpression)getExpression()).getSequence();
        if (Streamability.getSweep(select) == Sweep.CONSUMING) {
            // The route is built on a copy of the inversion, so prepending the let action changes
            // only the copy and leaves `inversion` unchanged.
            final Inversion inversion = Inversion.invertExpression(select, forGrouping);
            Inversion route = inversion.copy();
            // This push action's feed is the only place the streamed binding value is received;
            // child sequence 0 refers to the let's first streaming child, its bound sequence.
            Inversion.PushAction letAction = new Inversion.PushAction();
            letAction.feedMaker = new FeedMakerForConsumingSelect((LetExpression) getExpression());
            letAction.pushMethod = Expression.ITEM_FEED_METHOD;
            letAction.streamingChildSequence = 0;
            // Prepending the let action makes the buffering feed part of every watch that this
            // route produces.
            route.prepend(letAction);
            // The watch maker defers to the route: each request for a watch is answered by
            // route.getWatch.
            return CSharp.methodRef((WatchMaker) route::getWatch);
        } else {
            // A non-consuming binding needs no buffering, so the watch maker comes from whichever
            // adjunct makeStreamingAdjunct selects for this expression. If that is this class
            // again, asking it would recurse endlessly, so the general implementation answers.
            StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), getExpression());
            if (adjunct instanceof LetExpressionAdjunct) {
                return super.getWatchMaker(forGrouping);
            }
            return adjunct.getWatchMaker(forGrouping);
        }
    }

    /**
     * Each makeItemFeed call builds a fresh buffering feed, so separate evaluations of the same
     * let never share a collector; the watch manager argument is not used.
     */
    private static class FeedMakerForConsumingSelect implements FeedMaker {
        public final LetExpression letExpr;
        public FeedMakerForConsumingSelect(LetExpression letExpr) {this.letExpr = letExpr;}
        @Override
        public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
            return new ItemFeedForConsumingSelect(letExpr, out, context);
        }
    }

    private static class ItemFeedForConsumingSelect extends ItemFeed {

        /**
         * Both fields are created in open(), so open must be called before any event or append
         * call reaches this feed.
         */
        private SequenceCollector collector;
        private ComplexContentOutputter cco;

        public ItemFeedForConsumingSelect(Expression letExpr, ItemFeed out, XPathContext context) {
            super(letExpr, out, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // The collector uses the result feed's pipeline configuration, so the nodes it records
            // belong to the same pipeline as the downstream output.
            collector = new SequenceCollector(getResultFeed().getPipelineConfiguration());
            // Routing through a ComplexContentOutputter means start/end, attribute and text events
            // from the stream are assembled into nodes before the collector records them as items
            // of the sequence.
            cco = new ComplexContentOutputter(collector);
        }

        @Override
        public void startDocument(int properties) throws XPathException {
            // This and every following event method only forward to the buffer; nothing reaches
            // the result feed until close().
            cco.startDocument(properties);
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            cco.startElement(elemName, typeCode, location, properties);
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
            cco.startElement(elemName, type, attributes, namespaces, location, properties);
        }

        @Override
        public void endDocument() throws XPathException {
            cco.endDocument();
        }

        @Override
        public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
            cco.namespace(prefix, namespaceUri, properties);
        }

        @Override
        public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
            cco.attribute(attName, typeCode, value, location, properties);
        }

        @Override
        public void endElement() throws XPathException {
            cco.endElement();
        }

        @Override
        public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
            cco.characters(chars, location, properties);
        }

        @Override
        public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
            cco.processingInstruction(name, data, location, properties);
        }

        @Override
        public void comment(UnicodeString content, Location location, int properties) throws XPathException {
            cco.comment(content, location, properties);
        }

        @Override
        public void append(Item item) throws XPathException {
            // Items pushed directly, not as events, join the same buffered sequence in arrival
            // order.
            cco.append(item);
        }

        @Override
        public void close() throws XPathException {
            LetExpression letExpr = (LetExpression)getExpression();
            // All input has arrived by now, so the collector holds the whole bound value; an empty
            // binding yields an empty sequence.
            GroundedValue value = collector.getSequence();
            XPathContext context = getContext();
            // The slot must be filled before the action is evaluated, because references to the
            // variable in the action read this slot from the same context.
            context.setLocalVariable(letExpr.getLocalSlotNumber(), value);
            // The action is elaborated for push and writes straight into the result feed; it may
            // hand back a tail call instead of finishing the work itself.
            TailCall tc = letExpr.getAction().makeElaborator().elaborateForPush().processLeavingTail(getResultFeed(), context);
            // Dispatching the tail call completes any deferred output before super.close() closes
            // this feed.
            Expression.dispatchTailCall(tc);
            super.close();
        }
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        LetExpression expr = (LetExpression)getExpression();
        // All three conditions must hold. For example, with `let $x := . return …` in a context
        // that is not GROUNDED, the usage is lowered only if no reference to $x in the action has
        // a usage other than INSPECTION.
        if (expr.getSequence() instanceof ContextItemExpression &&
                contextInfo.getContextItemPosture() != Posture.GROUNDED &&
                !hasNonInspectionUsage(expr, expr.getAction())) {
            // The variable bound to the context item is only ever inspected in the action,
            // so the binding operand's usage can be INSPECTION.
            expr.getSequenceOp().setUsage(OperandUsage.INSPECTION);
        }
        // The usage is changed before the general analysis runs, so that analysis sees INSPECTION
        // for the binding operand.
        return super.computeStreamability(contextInfo, reasons);
    }

    /**
     * Search an expression to determine whether the bound variable is used anywhere with a non-INSPECTION usage
     * @param binding The LetExpression in which the variable is bound
     * @param child The expression in which we are searching for a reference to that variable
     * @return true if a reference to the variable with a usage other than INSPECTION is found
     */

    private boolean hasNonInspectionUsage(LetExpression binding, Expression child) {
        // Depth-first walk over all operands, returning at the first match; an expression with no
        // operands yields false.
        for (Operand o : child.operands()) {
            if (o.getChildExpression() instanceof VariableReference) {
                // The binding is compared by identity, so a reference bound by a different let is
                // never counted, even if its variable has the same name.
                if (((VariableReference) o.getChildExpression()).getBinding() == binding && o.getUsage() != OperandUsage.INSPECTION) {
                    return true;
                }
                if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                    return true;
                }
            } else {
                if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                    return true;
                }
            }
        }
        return false;
    }
}
