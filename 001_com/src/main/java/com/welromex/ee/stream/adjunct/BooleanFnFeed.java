/*
 * Reduces a streamed sequence to one boolean for fn:boolean(), fn:exists() and fn:empty(). Atomic
 * and other non-node items arrive through append, while nodes arrive as push events that each call
 * testNode at the outermost level. The first node settles the answer at once, emits it, and may
 * close the output and terminate the stream early. An atomic first item instead sets a stored
 * result that close emits. The open call resets the counters before any items are pushed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * This class implements streaming versions of fn:boolean(), fn:exists(), and fn:empty(). 
 */
public abstract class BooleanFnFeed extends ItemFeed {

    private WatchManager watchManager;

    private int count;  // incremented for each item read
    /**
     * Depth of open document or element events; testNode ignores events at a depth above zero, so
     * the content of a node is not counted as extra items.
     */
    private int level;
    private boolean foundAtomic;
    /**
     * Answer emitted by close when no node emitted one earlier; open sets it so an empty sequence
     * gives false for the positive case and true for the negative case.
     */
    private boolean result;
    /**
     * Set once a boolean has gone downstream, so close does not emit a second one.
     */
    private boolean done;
    /**
     * Set when the downstream feed has been closed, so close does not close it again after an
     * early exit.
     */
    private boolean closed;


    /**
     * Create a feed that computes a boolean result from the items it receives.
     *
     * @param watchManager  the registry for nested watches
     * @param exp           the BooleanFn expression
     * @param result        the result feed
     * @param context       the XPathContext
     *
     */
    BooleanFnFeed(WatchManager watchManager, Expression exp,
                  ItemFeed result, XPathContext context) {
        super(exp, result, context);
        this.watchManager = watchManager;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        count = 0;
        level = 0;
        result = !isPositive();
    }

    /**
     * Ask whether the test is positive (case fn:exists etc) or negative (case fn:empty)
     *
     * @return true if positive, false if negative
     */

    protected abstract boolean isPositive();

    private void testNode() throws XPathException {
        if (level != 0) {
            return;
        }
        if (hasFailed()) {
            return;
        }
        count++;
        // A sequence starting with a node has a true effective boolean value, so the answer is
        // isPositive() itself and no later items can change it.
        if (count == 1) {
            done = true;
            getNextOutputter().append(BooleanValue.get(isPositive()));
            // With early exit allowed, the rest of the input is skipped by terminating the stream
            // after closing the output.
            if (watchManager.allowsEarlyExit()) {
                closed = true;
                getNextOutputter().close();
                getTerminator().terminate();
            }
        } else if (foundAtomic) {
            try {
                ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value", getExpression());
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
    }

    @Override
    public void append(Item item) throws XPathException {
        if (hasFailed()) {
            return;
        }
        if (item instanceof NodeInfo) {
            testNode();
        } else {
            count++;
            if (count == 1) {
                try {
                    // XOR with the negation flips the value in the negative case: an atomic false
                    // gives false ^ false = false for Positive, but false ^ true = true for
                    // Negative. The value is only stored here; close emits it.
                    result = ExpressionTool.effectiveBooleanValue(item) ^ !isPositive();
                } catch (XPathException e) {
                    dynamicError(e);
                    return;
                }
                // Non-atomic, non-node first items leave this false, so a later item raises no
                // error here.
                foundAtomic = item instanceof AtomicValue;
            } else if (foundAtomic) {
                try {
                    ExpressionTool.ebvError("a sequence of two or more items starting with an atomic value", getExpression());
                } catch (XPathException e) {
                    dynamicError(e);
                }
            }
        }
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        testNode();
        // Incremented after testNode so the document node itself counts as one item while its
        // descendants do not.
        level++;
    }

    @Override
    public void endDocument() throws XPathException {
        level--;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        testNode();
        level++;
    }

    @Override
    public void namespace(String prefix, NamespaceUri namespaceUri, int properties) throws XPathException {
        // A namespace node at the outermost level counts as one item, like an attribute or text
        // node.
        testNode();
    }

    @Override
    public void endElement() {
        level--;
    }

    @Override
    public void characters(UnicodeString chars, Location location, int properties) throws XPathException {
        testNode();
    }

    @Override
    public void comment(UnicodeString content, Location location, int properties) throws XPathException {
        testNode();
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, String value, Location location, int properties) throws XPathException {
        testNode();
    }

    @Override
    public void close() throws XPathException {
        // After a failure nothing is emitted and the downstream feed is not closed.
        if (!hasFailed()) {
            if (!done) {
                getNextOutputter().append(BooleanValue.get(result));
                done = true;
            }
            if (!closed) {
                closed = true;
                super.close();
            }
        }
    }

    public static class Positive extends BooleanFnFeed {
        public Positive(WatchManager manager, Expression exp, ItemFeed result, XPathContext context) {
            super(manager, exp, result, context);
        }

        /**
         * Ask whether the test is positive (case fn:exists etc) or negative (case fn:empty)
         *
         * @return true if positive, false if negative
         */

        @Override
        protected boolean isPositive() {
            return true;
        }
    }

    public static class Negative extends BooleanFnFeed {
        public Negative(WatchManager watchManager, Expression exp, ItemFeed result, XPathContext context) {
            super(watchManager, exp, result, context);
        }

        /**
         * Ask whether the test is positive (case fn:exists etc) or negative (case fn:empty)
         * @return true if positive, false if negative
         */

        @Override
        protected boolean isPositive() {
            return false;
        }
    }
}
