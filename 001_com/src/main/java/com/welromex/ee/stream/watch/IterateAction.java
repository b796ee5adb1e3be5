/*
 * Streams items through an iterate body using the ForEachAction machinery. On open, it evaluates
 * the instruction's initially expression to the next outputter and then builds the body context.
 * After each appended item or finished node, it checks for a break; close() runs the on-completion
 * expression only if no break occurred, then clears the flag.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.expr.instruct.IterateInstr;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;

/**
 * Corresponds to an xsl:iterate instruction within a streamable construct
 *
 * To handle xsl:break, the tail-call information of the major context is
 * examined after each item: if it is a break instruction, further input is
 * ignored and, where permitted, parsing is terminated early.
 */
public class IterateAction extends ForEachAction {

    /**
     * Once true, all later input is ignored until close() clears it.
     */
    boolean broken = false;
    /**
     * Kept from open() so that a break can stop parsing.
     */
    Terminator terminator;

    public IterateAction(WatchManager watchManager, Expression expression, ItemFeed result, XPathContext context) {
        super(watchManager, expression, result, context);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        this.terminator = terminator;
        XPathContext outerContext = getContext();
        ((IterateInstr)getExpression()).getInitiallyExp().process(getNextOutputter(), outerContext);
        makeBodyContext();
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
            throws XPathException {
        if (broken) { return null; }
        return super.startSelectedParentNode(node, locationId);
    }

    @Override
    public void append(Item it) throws XPathException {
        if (broken) { return; }
        // A break is seen only after the body has processed the item, so that item's output
        // stands.
        super.append(it);
        checkForBreakInstruction();
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (broken) { return; }
        super.endSelectedParentNode(locationId);
        // Checked after the node's end event too, since a break in the body may come from a node's
        // content.
        checkForBreakInstruction();
    }

    private void checkForBreakInstruction() throws QuitParsingException {
        XPathContextMajor cm = getContext().getMajorContext();
        TailCallLoop.TailCallInfo tail = cm.getTailCallInfo();
        if (tail instanceof BreakInstr) {
            broken = true;
            // Without early exit, the rest of the input is still read but ignored because broken
            // is set.
            if (getWatchManager().allowsEarlyExit()) {
                terminator.terminate();
            }
        }
    }

    @Override
    public void close() throws XPathException {
        if (!broken) {
            Expression onCompletion = ((IterateInstr)getExpression()).getOnCompletion();
            SequenceIterator iter = onCompletion.iterate(getContext());
            processItems(iter, getNextOutputter());
        }
        // Cleared so that a later open() starts unbroken.
        broken = false;
        super.close();
    }
}
