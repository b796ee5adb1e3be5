/*
 * Streams fn:xml-to-json. getWatchMaker turns the first argument into a streaming pattern and
 * fires a Trigger on matching nodes, while makeItemFeed builds the same action as a feed. In both
 * cases a ToJsonAction reads the indent option when it is opened. It then sends the events of
 * exactly one selected node through a JsonReceiver into the next outputter's string receiver, and
 * closes that receiver when the feed closes.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Map;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.json.JsonReceiver;
import net.sf.saxon.ma.json.XMLToJsonFn;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Streamer for fn:xml-to-json
 */
public class XmlToJsonFnStreamer extends StreamingAdjunct implements FeedMaker {
    
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        SystemFunctionCall instruction = (SystemFunctionCall) getExpression();
        Expression select = instruction.getArg(0);
        // The cardinality check is unwrapped so the pattern comes from the underlying path; the
        // single-node rule is kept instead by startSelectedParentNode raising XPTY0004 on a second
        // node.
        if (select instanceof CardinalityChecker) {
            select = ((CardinalityChecker) select).getBaseExpression();
        }
        // A null pattern means the argument cannot be matched while streaming, and getWatchMaker
        // then returns null instead of a watch maker.
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        if (selection != null) {
            // Each call of this lambda builds a new ToJsonAction, so the found-node flag and
            // receiver are not shared between triggers.
            return (windowMan, out, context) -> {
                ToJsonAction action = new ToJsonAction(getExpression(), out, context);
                return new Trigger(selection, action, context);
            };
        } else {
            // can't be made streaming
            return null;
        }
    }           
    
    @Override
    public ItemFeed makeItemFeed(
            WatchManager watchMan, ItemFeed out, XPathContext context) throws XPathException {
        return new ToJsonAction(getExpression(), out, context);
    }

    private static class ToJsonAction extends ItemFeed {
        
        /**
         * Created on the first selected node; stays null when no node arrives.
         */
        private JsonReceiver receiver;
        /**
         * Stays false when the function is called with one argument.
         */
        private boolean indenting;
        private boolean foundOneNode;
        
        public ToJsonAction(Expression functionCall, ItemFeed out, XPathContext context) {
            super(functionCall, out, context);
        }
        
        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall exp = (SystemFunctionCall)getExpression();
            // The target function supplies the option rules used to check and complete the
            // supplied options map.
            XMLToJsonFn target = (XMLToJsonFn)exp.getTargetFunction(getContext());
            if (exp.getArity() > 1) {
                MapItem suppliedOptions = (MapItem) exp.getArg(1).evaluateItem(getContext());
                Map<String, GroundedValue> options = target.getDetails().optionDetails.processSuppliedOptions(suppliedOptions, getContext());
                // Only the first item of the processed "indent" value is read, as a boolean.
                indenting = ((BooleanValue)options.get("indent").head()).getBooleanValue();
            }

        }
        
        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) 
                throws XPathException {
            // A second selected node is reported through dynamicError, and null is returned
            // instead of a receiver.
            if (foundOneNode) {
                XPathException err = new XPathException("Supplied argument to xml-to-json contains more than one node", "XPTY0004");
                dynamicError(err);
                return null;
            } else {
                foundOneNode = true;
                // the events for the selected node are serialized as JSON to the string output
                receiver = new JsonReceiver(getPipelineConfiguration(), getContext(), getNextOutputter().getStringReceiver(false, locationId));
                // Indenting must be set before open() so it applies to all output.
                receiver.setIndenting(indenting);
                receiver.open();
                return receiver;
            }
        }
        
        @Override
        public void append(Item item) throws XPathException {
            // Only selected parent nodes are expected here, so any item appended directly is
            // treated as an internal error.
            throw new AssertionError();
        }
        
        /**
         * Nothing is written at node end; the JSON text is completed when the receiver is closed
         * in close().
         */
        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {}
        
        @Override
        public void close() throws XPathException {
            // The receiver is null if no node was selected.
            if (receiver != null) {
                receiver.close();
            }
            // The JSON receiver is closed first so its text is finished before the downstream feed
            // closes.
            super.close();
        }
    }
}
