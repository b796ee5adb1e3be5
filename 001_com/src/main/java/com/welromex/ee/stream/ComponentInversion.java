package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trans.XPathException;

/**
 * The inversion of the body of a component that is invoked in streamed mode: a template rule of a
 * streamable mode, or a streamable stylesheet function. Besides the inversion of the body it holds
 * the stack frame map of the component, since a new frame must be opened each time the inverted
 * body is instantiated.
 */
public class ComponentInversion {

    /**
     * The body is fixed; only the stack frame and the inversion are set later.
     */
    private final Expression body;
    private SlotManager stackFrame;
    private Inversion inversion;

    /**
     * Create the inversion of a component body; {@link #invert(boolean)} must be called before use
     *
     * @param body the body of the component
     */
    public ComponentInversion(Expression body) {
        this.body = body;
    }

    public Expression getBody() {
        return body;
    }

    public void setStackFrame(SlotManager stackFrame) {
        this.stackFrame = stackFrame;
    }

    public SlotManager getStackFrame() {
        return stackFrame;
    }

    /**
     * Invert the body
     *
     * @param isStreamable true if the component satisfies the streamability rules
     * @throws XPathException if the component is not streamable, or its body cannot be inverted
     */
    public void invert(boolean isStreamable) throws XPathException {
        // A non-streamable component fails with XTSE3430, and inversion stays null.
        if (!isStreamable) {
            throw new XPathException("The component is not streamable, so its body cannot be evaluated in streamed mode",
                                     "XTSE3430", body.getLocation());
        }
        inversion = Inversion.invertExpression(body, false);
    }

    public Inversion getInversion() {
        return inversion;
    }

    /**
     * Instantiate the inverted body
     *
     * @param watchManager the watch manager for the streamed document
     * @param out          the feed receiving the result of the body
     * @param context      the dynamic context, in which the stack frame of the component is open
     * @return the trigger, neither opened nor registered
     * @throws XPathException if the body has not been inverted, or a feed cannot be made
     */
    public Trigger getWatch(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Calling this before a successful invert fails with SXST0067 rather than a null
        // dereference.
        if (inversion == null) {
            throw new XPathException("The body of the component has not been inverted", "SXST0067");
        }
        // The caller opens and registers the trigger. This method does neither.
        return inversion.getWatch(watchManager, out, context);
    }
}
