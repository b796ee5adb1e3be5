package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.adjunct.TryCatchAdjunct;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ProxyOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * An ItemFeed is used to handle an expression that either constructs a sequence of items,
 * or uses a sequence of constructed items as input to some operation. Feeds are connected
 * together into a pipeline, each feed passing its output to the next.
 * <p>
 * An ItemFeed receives a series of instructions that correspond to selected or constructed items;
 * {@link #startSelectedParentNode(FleetingParentNode, Location)} and {@link #endSelectedParentNode(Location)}.
 * It may filter these events, or transform them in some way, and forward them
 * to other Receivers or to a {@link ItemFeed}.
 */

public abstract class ItemFeed extends ProxyOutputter {

    /**
     * Set by open or setTerminator; null until one of them is called.
     */
    private Terminator terminator;
    private Expression expression;
    private final XPathContext context;

    /**
     * Once true, subclasses drop further events. Upstream feeds also set it on this feed when they
     * report a dynamic error.
     */
    private boolean failed = false;

    /**
     * Create an ItemFeed with no event location information
     *
     * @param result  the next ItemFeed in the chain: the feed that will receive events
     *                from this one.
     * @param context the dynamic context
     */

    public ItemFeed(ItemFeed result, XPathContext context) {
        super(result);
        this.context = context;
    }

    public ItemFeed(Expression exp, ItemFeed result, XPathContext context) {
        super(result);
        expression = exp;
        this.context = context;
    }

    /**
     * The boolean is not used. This constructor takes any Outputter as the next stage, in which
     * case getResultFeed fails with a ClassCastException.
     */
    public ItemFeed(Outputter result, XPathContext context, boolean thisIsAnExceptionalCase) {
        super(result);
        this.context = context;
    }

    /**
     * Sends every item from the iterator to result.append. Errors from append arrive wrapped in
     * UncheckedXPathException and are unwrapped here.
     */
    public static void processItems(SequenceIterator iter, Outputter result) throws XPathException {
        try {
            SequenceTool.supply(iter, result::append);
        } catch (UncheckedXPathException unxe) {
            XPathException xe = unxe.getXPathException();
            if (xe instanceof QuitParsingException) {
                // this is a fatal exception that must not be caught
                throw xe;
            } else if (result instanceof ItemFeed) {
                // Let the feed mark the pipeline as failed, or hand the error to an enclosing try/catch feed
                ((ItemFeed) result).dynamicError(xe);
            } else {
                throw xe;
            }
        }
    }


    public void setExpression(Expression exp) {
        this.expression = exp;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Provide the object that monitors execution after the posture starts operating
     *
     * @param terminator the Terminator that handles end-of-processing for this posture
     */
    public void setTerminator(Terminator terminator) {
        this.terminator = terminator;
    }

    /**
     * Mark this ItemFeed as having failed with a dynamic error
     */

    public void setHasFailed() {
        failed = true;
    }

    /**
     * Get the Terminator, the object that monitors execution after the posture starts operating
     *
     * @return terminator the Terminator that handles end-of-processing for this posture
     */
    public Terminator getTerminator() {
        return terminator;
    }

    /**
     * Get the next ItemFeed in the chain - that is, the ItemFeed to which the output
     * of this ItemFeed is written.
     *
     * @return the next ItemFeed in the chain.
     */

    public ItemFeed getResultFeed() {
        // Throws ClassCastException if the next outputter is not an ItemFeed.
        return (ItemFeed) getNextOutputter();
    }


    /**
     * Get the dynamic context
     *
     * @return the dynamic context
     */

    public XPathContext getContext() {
        return context;
    }


    /**
     * Setup at evaluation start
     *
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    public void open(Terminator terminator) throws XPathException {
        // Opening passes down the whole chain, so every feed holds the same terminator.
        this.terminator = terminator;
        getResultFeed().open(terminator);
    }

    /**
     * Begin the processing of a subtree of this feed's input. This method is called when an item selected
     * by the feed is encountered. This method may itself return a Receiver to be used for receiving the
     * content of the node, in which case events associated with the content of the node will be sent directly
     * to the Receiver provided, rather than going to the ItemFeed. The default implementation appends
     * the node as an item and returns null.
     *
     * @param node       the node to which the ItemFeed responds.
     * @param locationId A representation of the location of the expression in the Expression Tree
     * @return either null, or a Receiver to be used for receiving the content of the selected node.
     * @throws XPathException if a dynamic error occurs
     */

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Default: the selected node is appended as an item, and no separate Receiver takes its
        // content.
        append(node);
        return null;
    }

    /**
     * Output an item (atomic value or node) to the sequence.
     *
     * @param item the item to be appended to the sequence
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public abstract void append(Item item) throws XPathException;

    /**
     * Output an item (atomic value or node) to the sequence with information about its location.
     * This simply calls append(item).
     *
     * @param item       the item to be appended to the sequence
     * @param locationId identifies the location of the instruction that is generating items
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public final void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        // The location and copyNamespaces arguments are ignored.
        append(item);
    }

    /**
     * End a subtree of this feed's input. This method is called when the subtree has been processed
     * whether or not a Receiver is provided for the sub-tree. The default implementation does nothing.
     *
     * @param locationId the location of the result expression in the Expression Tree.
     * @throws XPathException if a dynamic error occurs
     */

    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    /**
     * Signal the end of the output. For an event-based implementation, this is an opportunity flush out
     * any pending events.
     *
     * @throws XPathException if a dynamic error occurs
     */

    @Override
    public void close() throws XPathException {
        // A failed feed does not close the feeds after it. Errors from closing them get the
        // location of this feed's expression attached.
        if (!hasFailed()) {
            try {
                getNextOutputter().close();
            } catch (XPathException e) {
                if (expression != null) {
                    throw e.maybeWithLocation(expression.getLocation());
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Method called when the feed concludes that a dynamic error has occurred. This feed and the
     * following feeds in the chain are marked as failed. If a try/catch feed is found in the chain,
     * the error is passed to it; otherwise the error is thrown.
     *
     * @param error the exception to be thrown
     * @throws XPathException the supplied error, if no try/catch feed handles it
     */

    public void dynamicError(XPathException error) throws XPathException {
        // This feed is marked failed before any downstream feed, so it drops further events even
        // if a try/catch feed handles the error.
        setHasFailed();
        if (expression != null) {
            error.maybeSetLocation(expression.getLocation());
        }
        ItemFeed next = getResultFeed();
        while (true) {
            // Walks down the chain marking each feed failed. The first TryCatchFeed met receives
            // the error and the walk stops there; if an outputter is reached that is not an
            // ItemFeed, the error is left untrapped.
            if (next instanceof TryCatchAdjunct.TryCatchFeed) {
                next.dynamicError(error);
                return;
            } else {
                next.setHasFailed();
                Outputter result = next.getNextOutputter();
                if (result instanceof ItemFeed) {
                    next = (ItemFeed) result;
                } else {
                    break;
                }
            }
        }
        // The error has not been trapped. A validation error is rethrown as a plain
        // XPathException carrying the same error code.
        if (error instanceof ValidationException) {
            // The rethrown error is no longer a ValidationException but keeps the same error code.
            XPathException xe = new XPathException(error);
            xe.setErrorCodeQName(error.getErrorCodeQName());
            throw xe;
        } else {
            throw error;
        }
    }

    public boolean hasFailed() {
        return failed;
    }
}
