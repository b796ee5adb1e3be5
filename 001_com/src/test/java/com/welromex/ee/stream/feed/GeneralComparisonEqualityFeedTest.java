/*
 * Tests GeneralComparisonEqualityFeed, which receives streamed items for the context-item side of
 * an '=' comparison and matches each one against a literal sequence. Results go through a
 * DelegatingFeed into an OutputterEventBuffer subclass that records appended items, plus a
 * "closed" marker, in order. The first match writes TRUE and throws QuitParsingException to stop
 * the stream. If nothing matches, FALSE is written when the feed is closed.
 */
package com.welromex.ee.stream.feed;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.OutputterEventBuffer;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class GeneralComparisonEqualityFeedTest {

    /**
     * getConversionContext is overridden to return a context from a new Controller over this same
     * configuration.
     */
    private final Configuration config = new Configuration() {
        @Override
        public XPathContext getConversionContext() {
            return new Controller(this).newXPathContext();
        }
    };
    private final XPathContext context = new Controller(config).newXPathContext();
    private final List<Object> seen = new ArrayList<>();
    /**
     * Records each appended item and the close call in the shared seen list, so their order can be
     * asserted.
     */
    private final OutputterEventBuffer out = new OutputterEventBuffer() {
        @Override
        public void append(Item item) {
            seen.add(item);
        }

        @Override
        public void close() {
            seen.add("closed");
        }
    };

    /**
     * Puts the streamed context item on the left of '=' and the literal on the right, then opens
     * the feed with the Terminator. Every feed built here writes to the same seen list.
     */
    private GeneralComparisonEqualityFeed feed(Literal pulled) throws XPathException {
        GeneralComparison gc = new GeneralComparison(new ContextItemExpression(), Token.EQUALS, pulled);
        WatchManager wm = new WatchManager(config.makePipelineConfiguration());
        GeneralComparisonEqualityFeed feed =
                new GeneralComparisonEqualityFeed(wm, gc, 0, new DelegatingFeed(out, context), context);
        feed.open(Terminator.getInstance());
        return feed;
    }

    @Test
    void firstNumericMatchAnswersTrueOnceAndEndsTheStream() throws XPathException {
        // The literal holds the integer 2 and the double 3.0.
        GeneralComparisonEqualityFeed feed = feed(Literal.makeLiteral(
                new SequenceExtent.Of<>(List.of(new Int64Value(2), new DoubleValue(3.0)))));
        // 7 matches neither value, and nothing is written.
        feed.append(new Int64Value(7));
        assertTrue(seen.isEmpty());
        // The integer 3 equals the double 3.0, so TRUE is written and QuitParsingException is
        // thrown.
        assertThrows(QuitParsingException.class, () -> feed.append(new Int64Value(3)));
        // 2 would also match, yet seen ends up with a single TRUE, so items arriving after the
        // first match are ignored.
        feed.append(new Int64Value(2));
        feed.close();
        // After a match, close adds only its marker and no FALSE.
        assertEquals(List.of(BooleanValue.TRUE, "closed"), seen);
    }

    @Test
    void answersFalseAtCloseWhenNothingMatches() throws XPathException {
        GeneralComparisonEqualityFeed strings = feed(Literal.makeLiteral(
                new SequenceExtent.Of<>(List.of(new StringValue("a"), new StringValue("b")))));
        strings.append(new StringValue("c"));
        // "B" does not match "b" in this comparison, so neither string matches.
        strings.append(new StringValue("B"));
        strings.close();
        // An empty literal sequence cannot match anything, so closing writes FALSE.
        GeneralComparisonEqualityFeed empty = feed(Literal.makeLiteral(EmptySequence.getInstance()));
        empty.append(new StringValue("a"));
        empty.close();
        assertEquals(List.of(BooleanValue.FALSE, "closed", BooleanValue.FALSE, "closed"), seen);
    }
}
