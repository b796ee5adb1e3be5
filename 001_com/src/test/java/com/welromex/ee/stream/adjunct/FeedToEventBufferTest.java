/*
 * Tests FeedToEventBuffer, which holds back the events and items pushed into it instead of writing
 * them to its destination. replay sends them out later in arrival order and can be called more
 * than once. The feed is owned by a NoOpenOrCloseFeed wrapping a SinkFeed, and a dynamic error
 * raised on the feed marks that whole chain as failed.
 */
package com.welromex.ee.stream.adjunct;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.feed.SinkFeed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.OutputterEvent;
import net.sf.saxon.event.OutputterEventBuffer;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class FeedToEventBufferTest {

    /**
     * Receives the events that reach the destination buffer, so the test can inspect what was
     * replayed.
     */
    private final List<OutputterEvent> delivered = new ArrayList<>();
    private final OutputterEventBuffer destination = new OutputterEventBuffer();
    private final SinkFeed sink = new SinkFeed(null);
    private final ItemFeed owner = new NoOpenOrCloseFeed(sink, null);
    private final FeedToEventBuffer feed = new FeedToEventBuffer(destination, owner, null);

    FeedToEventBufferTest() {
        // Points the destination buffer at the delivered list.
        destination.setBuffer(delivered);
    }

    @Test
    void holdsEventsBackAndReplaysThemInArrivalOrder() throws XPathException {
        feed.open(null);
        feed.startDocument(0);
        feed.characters(StringView.of("text"), Loc.NONE, 0);
        feed.comment(StringView.of("note"), Loc.NONE, 0);
        feed.append(new StringValue("item"));
        feed.processingInstruction("pi", StringView.of("data"), Loc.NONE, 0);
        feed.endDocument();
        feed.close();
        // After close, nothing has reached the destination, because the feed only buffers.
        assertTrue(delivered.isEmpty());

        feed.replay(destination);
        // A second replay sends the same six events again, so replay does not use up the held
        // events.
        feed.replay(destination);
        List<Class<?>> once = List.of(OutputterEvent.StartDocument.class, OutputterEvent.Text.class,
                OutputterEvent.Comment.class, OutputterEvent.Append.class,
                OutputterEvent.ProcessingInstruction.class, OutputterEvent.EndDocument.class);
        List<Class<?>> twice = new ArrayList<>(once);
        twice.addAll(once);
        assertEquals(twice, delivered.stream().map(Object::getClass).toList());
    }

    @Test
    void dynamicErrorFailsTheFeedAndItsOwner() {
        XPathException error = new XPathException("boom");
        // dynamicError throws the very exception it was given.
        assertSame(error, assertThrows(XPathException.class, () -> feed.dynamicError(error)));
        assertTrue(feed.hasFailed());
        // The failure reaches the owner and its SinkFeed as well as the feed itself.
        assertTrue(owner.hasFailed());
        assertTrue(sink.hasFailed());
    }
}
