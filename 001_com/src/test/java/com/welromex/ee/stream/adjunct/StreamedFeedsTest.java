/*
 * Exercises several streaming feeds and adjuncts by pushing events or items into them by hand and
 * recording what reaches the end of the pipeline. Every test writes to the shared result feed,
 * which forwards to an event buffer. The buffer records each appended item's string value and the
 * word "closed" on close, and the result feed records "node" whenever a selected parent node
 * starts. Each test then compares the recorded list with the order it expects.
 */
package com.welromex.ee.stream.adjunct;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.CardinalityCheckingFeed;
import com.welromex.ee.stream.feed.DelegatingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.OutputterEventBuffer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ConditionalBlock;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.ma.json.XMLToJsonFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class StreamedFeedsTest {

    /**
     * The configuration overrides getConversionContext so that it returns a context from a new
     * controller built on this same configuration.
     */
    private final Configuration config = new Configuration() {
        @Override
        public XPathContext getConversionContext() {
            return new Controller(this).newXPathContext();
        }
    };
    private final XPathContext context = new Controller(config).newXPathContext();
    private final List<String> seen = new ArrayList<>();
    /**
     * Records items by string value and each close as "closed", so an assertion checks content and
     * the point at which each feed finished in one list.
     */
    private final OutputterEventBuffer out = new OutputterEventBuffer() {
        @Override
        public void append(Item item) {
            seen.add(item.getStringValue());
        }

        @Override
        public void close() {
            seen.add("closed");
        }
    };
    private final ItemFeed result;

    StreamedFeedsTest() {
        // The buffer gets a pipeline configuration from the shared configuration before the
        // delegating feed is wrapped around it.
        out.setPipelineConfiguration(config.makePipelineConfiguration());
        // Marks each selected parent node with "node" before passing it on, so a streamed node's
        // position among the plain items shows in the record.
        result = new DelegatingFeed(out, context) {
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
                seen.add("node");
                return super.startSelectedParentNode(node, location);
            }
        };
    }

    @Test
    void textBeforeAnElementIsWrittenBeforeItAndNotMergedWithTextAfterIt() throws XPathException {
        // Text "ab" before an element and "c" after it must come out as two separate items in that
        // order; the expected list shows that the element itself adds no entry.
        ItemFeed feed = new AdjacentTextNodeMergerAdjunct().makeItemFeed(null, result, context);
        feed.open(Terminator.getInstance());
        feed.characters(StringView.of("ab"), Loc.NONE, 0);
        feed.startElement(new NoNamespaceName("e"), null, Loc.NONE, 0);
        feed.endElement();
        feed.characters(StringView.of("c"), Loc.NONE, 0);
        feed.close();
        assertEquals(List.of("ab", "c", "closed"), seen);
    }

    @Test
    void groundedMergeGroupPassesOnEveryItemAndMayBeEmpty() throws XPathException {
        CurrentMergeGroupStreamer streamer = new CurrentMergeGroupStreamer();
        Expression group = new ContextItemExpression();
        // Marking the group expression grounded and motionless makes the streamer take its
        // grounded path. Two feeds are made from the one streamer: the first passes both items,
        // the second passes none, and each adds its own "closed".
        Streamability.setPostureAndSweep(group, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
        streamer.setExpression(group);
        ItemFeed feed = streamer.makeItemFeed(null, result, context);
        feed.open(Terminator.getInstance());
        feed.append(new StringValue("a"));
        feed.append(new StringValue("b"));
        feed.close();
        ItemFeed empty = streamer.makeItemFeed(null, result, context);
        empty.open(Terminator.getInstance());
        empty.close();
        assertEquals(List.of("a", "b", "closed", "closed"), seen);
    }

    @Test
    void heldOnNonEmptyOutputPrecedesTheFirstSelectedNode() throws XPathException {
        // A conditional block feed around one context-item expression wraps the result. An
        // on-non-empty item is appended to it before any node arrives, and the expected record
        // shows that held item written ahead of the selected node.
        ConditionalBlockAdjunct.ConditionalBlockFeed block = new ConditionalBlockAdjunct.ConditionalBlockFeed(
                new ConditionalBlock(new Expression[]{new ContextItemExpression()}), 0, result, context);
        block.open(Terminator.getInstance());
        new OnNonEmptyAdjunct().makeItemFeed(null, block, context).append(new StringValue("header"));
        block.startSelectedParentNode(new FleetingElementNode(new NoNamespaceName("a"), null), Loc.NONE);
        block.endSelectedParentNode(Loc.NONE);
        block.close();
        assertEquals(List.of("header", "node", "closed"), seen);
    }

    @Test
    void attributesAndNamespacesDoNotHideTheNextItemFromTheCardinalityCheck() throws XPathException {
        // The checker requires exactly one item. In the first case an element carrying an
        // attribute counts as one item, so starting a second element throws. In the second case a
        // namespace node sent first is itself the one item, so the element after it throws.
        Expression checker = CardinalityChecker.makeCardinalityChecker(new ContextItemExpression(),
                StaticProperty.EXACTLY_ONE, () -> new RoleDiagnostic(0, "x", 0));
        ItemFeed withAttribute = new CardinalityCheckingFeed(checker, result, context);
        withAttribute.open(Terminator.getInstance());
        withAttribute.startElement(new NoNamespaceName("e"), null, Loc.NONE, 0);
        withAttribute.attribute(new NoNamespaceName("a"), null, "1", Loc.NONE, 0);
        withAttribute.endElement();
        assertThrows(XPathException.class, () -> withAttribute.startElement(new NoNamespaceName("f"), null, Loc.NONE, 0));

        ItemFeed namespaceFirst = new CardinalityCheckingFeed(checker, result, context);
        namespaceFirst.open(Terminator.getInstance());
        namespaceFirst.namespace("p", NamespaceUri.of("urn:p"), 0);
        assertThrows(XPathException.class, () -> namespaceFirst.startElement(new NoNamespaceName("e"), null, Loc.NONE, 0));
    }

    @Test
    void xmlToJsonWithNoSelectedNodeGivesNothing() throws XPathException {
        // With no node ever selected, the feed closes without delivering any item, leaving only
        // the close marker.
        XmlToJsonFnStreamer streamer = new XmlToJsonFnStreamer();
        streamer.setExpression(new SystemFunctionCall(new XMLToJsonFn(), new Expression[]{new ContextItemExpression()}));
        ItemFeed feed = streamer.makeItemFeed(null, result, context);
        feed.open(Terminator.getInstance());
        feed.close();
        assertEquals(List.of("closed"), seen);
    }
}
