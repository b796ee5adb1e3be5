package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * This class implements optional streaming feature on the fn:codepoints-to-string function
 */

public class CodepointsToStringStreamer extends StreamingAdjunct implements FeedMaker {

    /**
     * Make a feed that collects the supplied codepoints into a string.
     *
     * @param watchManager the registry for nested watches
     * @param out          the Outputter that handles the result
     * @param context      the dynamic context
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ItemFeed(getExpression(), out, context) {
            final StringBuilder buffer = new StringBuilder(64);
            final IntPredicateProxy checker = getConfiguration().getValidCharacterChecker();

            @Override
            public void append(Item item) throws XPathException {
                if (hasFailed()) {
                    return;
                }
                // Codepoints come as integers; negative, over Integer.MAX_VALUE or not a valid XML
                // character for this configuration all raise FOCH0001.
                long next = ((IntegerValue) item).longValue();
                if (next < 0 || next > Integer.MAX_VALUE || !checker.test((int)next)) {
                    dynamicError(new XPathException("Invalid XML character [x "
                            + Integer.toHexString((int) next) + ']', "FOCH0001"));
                    return;
                }
                // Appending a code point above the BMP adds a surrogate pair, so the buffer length
                // in chars may exceed the codepoint count.
                buffer.appendCodePoint((int) ((IntegerValue) item).longValue());
            }

            @Override
            public void close() throws XPathException {
                // The string is emitted only at close, so empty input gives a zero-length string;
                // after an error nothing is emitted.
                if (!hasFailed()) {
                    getNextOutputter().append(new StringValue(buffer.toString()));
                    super.close();
                }
                // Cleared in every case so a reopened feed starts with an empty buffer.
                buffer.setLength(0);
            }
        };
    }
}
