/*
 * Streams the merging of adjacent text nodes. Text from text-node items and character events is
 * collected into a buffer and written out as a single text node whenever a non-text item or event
 * arrives, or the feed closes. getWatchMaker works only when the expression's sweep is consuming:
 * it turns the base expression into a pattern and sends the matched nodes into a SimpleContentFeed
 * through a Trigger. makeItemFeed instead returns the buffering feed, AdjacentTextNodeMergerFeed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SimpleContentFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * This adjunct implements the adjacent text node merger, which coalesces adjacent text nodes,
 * in streaming mode.
 */
public class AdjacentTextNodeMergerAdjunct extends TransmissionAdjunct implements FeedMaker {


    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        AdjacentTextNodeMerger merger = (AdjacentTextNodeMerger) getExpression();
        // Only a consuming sweep gets a watch maker. For any other sweep, as for a base expression
        // that cannot become a pattern, the method returns null.
        if (Streamability.getSweep(merger) == Sweep.CONSUMING) {
            Expression select = merger.getBaseExpression();

            Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
            if (selection != null) {
                return (watchManager, out, context) -> {
                    SimpleContentFeed action = new SimpleContentFeed(out);
                    Trigger watch = new Trigger(selection, action, context);
                    // The trigger is given the watch manager's pipeline configuration when the
                    // watch is made.
                    watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                    return watch;
                };
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new AdjacentTextNodeMergerFeed(getExpression(), out, context);
    }

    private static class AdjacentTextNodeMergerFeed extends ItemFeed {
        /**
         * The buffer holds the text of the current run of adjacent text, and prevText marks
         * whether any non-empty text is waiting there to be written.
         */
        private final UnicodeBuilder buffer = new UnicodeBuilder();
        private boolean prevText = false;

        AdjacentTextNodeMergerFeed(Expression exp, ItemFeed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public void append(Item item) throws XPathException {
            if (AdjacentTextNodeMerger.isTextNode(item)) {
                UnicodeString s = item.getUnicodeStringValue();
                // Empty strings are skipped, so they neither start a run nor create a node of
                // their own. For example, the text items "ab", "" and "cd" arriving in a row come
                // out as one text node "abcd".
                if (!s.isEmpty()) {
                    buffer.accept(s);
                    prevText = true;
                }
            } else {
                // Pending text is written out before the non-text item, which keeps it in front of
                // that item in the output.
                flush();
                getNextOutputter().append(item);
            }
        }

        @Override
        public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
            if (!chars.isEmpty()) {
                buffer.accept(chars);
                prevText = true;
            }
        }

        /**
         * The buffered text is written as a single new text node, built as an Orphan, and the
         * buffer is then cleared. When no text is pending, nothing is written.
         */
        private void flush() throws XPathException {
            if (prevText) {
                Orphan orphan = new Orphan(getPipelineConfiguration().getConfiguration());
                orphan.setNodeKind(Type.TEXT);
                orphan.setStringValue(buffer.toUnicodeString());
                getNextOutputter().append(orphan);
                buffer.clear();
            }
            prevText = false;
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            // Each structural event below first flushes the pending text, so a run of text never
            // spans an element start or end, a processing instruction or a comment, and the output
            // order is preserved.
            flush();
            super.startElement(elemName, typeCode, location, properties);
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
            flush();
            super.startElement(elemName, type, attributes, namespaces, location, properties);
        }

        @Override
        public void endElement() throws XPathException {
            flush();
            super.endElement();
        }

        @Override
        public void processingInstruction(String name, UnicodeString data, Location location, int properties) throws XPathException {
            flush();
            super.processingInstruction(name, data, location, properties);
        }

        @Override
        public void comment(UnicodeString content, Location location, int properties) throws XPathException {
            flush();
            super.comment(content, location, properties);
        }

        @Override
        public void close() throws XPathException {
            // Text still waiting at the end is written out before the next outputter is closed, so
            // trailing text is not lost.
            flush();
            getNextOutputter().close();
        }


    }
}
