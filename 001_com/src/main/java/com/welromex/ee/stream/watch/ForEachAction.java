package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A ForEachAction monitors the XML input, and performs the xsl:for-each instruction using the current node as the
 * focus XPath context node for invoking the "action" which is the selector within the XPath.
 */
public class ForEachAction extends ItemFeed {


    // bodyContext is the XPathContext used for invoking the inversionBody and its watches
    protected XPathContext bodyContext;
    // Here, unlike the classic Watch, the watch manager is authorized at construction because the for-each
    // action is correlated only with for-each instructions (the actionExpression)
    protected final WatchManager watchManager;
    private final Expression action;
    private Inversion inversion;
    protected PullEvaluator actionPuller;
    private final boolean actionIsConsuming;

    /**
     * Constructor given a feed for the result he items constructed, and the XPathContext from which non-context
     * dependent information can be established.
     *
     * @param watchManager The WatchManager used to handle matching nodes
     * @param result       The {@link ItemFeed} to which all items are given that are constructed on the fly.
     * @param context      XPathContext dynamic evaluation
     */
    public ForEachAction(WatchManager watchManager, Expression instruction, ItemFeed result, XPathContext context) {
        super(instruction, result, context);
        this.watchManager = watchManager;
        // The instruction must be a ContextSwitchingExpression, or this cast throws; a null
        // instruction fails here as well.
        this.action = ((ContextSwitchingExpression)instruction).getActionExpression();
        // Streamability is decided once at construction; a consuming action is run through an
        // inversion and watches, and any other action is evaluated by pull.
        this.actionIsConsuming = Streamability.getSweep(action) == Sweep.CONSUMING;
        // actionPuller is always null at this point, so the pull evaluator is built exactly when
        // the action is not consuming.
        if (actionPuller == null && !actionIsConsuming) {
            actionPuller = action.makeElaborator().elaborateForPull();
        }
    }


    /**
     * Set the intersion for iteration over the input selecting items that match
     * @param inversion the Inversion that can run over any input and find matching nodes
     */
    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    /**
     * Get the Inversion that will perform any inversion processing for this ForEachAction
     * @return The Inversion if there is one
     */
    protected Inversion getInversion() {
        return inversion;
    }

    /**
     * Get the watch manager
     * @return The WatchManager used to locate matching inversions
     */
    protected WatchManager getWatchManager() {
        return watchManager;
    }

    /**
     * The action is the evaluation to perform on each item if not SMACK and not DIVE, or if there's a consuming
     * ForEachGroup needing the prefix of the group.
     * @return the action that this ForEachAction will evaluate
     */
    protected Expression getAction() {
        return action;
    }

    protected boolean isActionConsuming() {
        return actionIsConsuming;
    }

    /**
     * Get the XPathContext that is to be used for invoking
     * @return The XPathContext for execution
     */
    protected XPathContext getBodyContext() {
        return bodyContext;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        makeBodyContext();
    }

    /**
     * Make the body context from the instruction's context
     */
    protected void makeBodyContext() {
        // A minor context is enough because only the focus changes; the position counts across all
        // items selected during one open.
        bodyContext = getContext().newMinorContext();
        ManualIterator iter = new ManualIterator();
        bodyContext.setCurrentIterator(iter);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {

        if (actionIsConsuming) {
            startSelectedNode(node);
            // Results go to the shared result feed without opening or closing it, because this
            // action owns that feed.
            ItemFeed thisFeed = new NoOpenOrCloseFeed(getResultFeed(), bodyContext);
            // ForEachAction is running the selection by using an Inversion. We should figure out how to make use of the
            // the standard (inherited) method which spots children and descendants by means of clauses on the instruction.
            Watch watch = inversion.getWatch(watchManager, thisFeed, bodyContext);
            watch.setAnchorNode(node);
            watchManager.addWatch(watch, true);
            return null;// no need to return a Reciever
        } else {
            ManualIterator iter = (ManualIterator) bodyContext.getCurrentIterator();

            iter.setContextItem(node);
            iter.incrementPosition();

            // A non-consuming action cannot read past the start of the node, so it is evaluated
            // immediately and the node's subtree is not watched.
            SequenceIterator stepIter = actionPuller.iterate(bodyContext);
            processItems(stepIter, getResultFeed());
            return null;
        }
    }

    private void startSelectedNode(FleetingNode node) throws XPathException {
        ManualIterator iter = (ManualIterator) bodyContext.getCurrentIterator();

        iter.setContextItem(node);
        iter.incrementPosition();
    }

    @Override
    public void append(Item it) throws XPathException {
        // Only parent nodes can be scanned by a watch; other items, even when the action is
        // consuming, fall through to pull evaluation.
        if (actionIsConsuming && it instanceof FleetingParentNode) {
            XPathContext cxt = bodyContext;
            ItemFeed thisFeed = new NoOpenOrCloseFeed(getResultFeed(), cxt);
            // ForEachAction is running the selection by using an Inversion. We should figure out how to make use of the
            // the standard (inherited) method which spots children and descendants by means of clauses on the instruction.
            Watch watch = inversion.getWatch(watchManager, thisFeed, cxt);

            /**
             * A consuming watch is opened on something that we're sure is a parent node (so we know the open was called with a FleetingParentNode
             * argument. If it doesn't match, we want to add a watch, that will stay forever. So we pass it the contextItem,
             * which is again a FleetingParentNode.
             */
            if (watch.matchesNode((FleetingParentNode) it, cxt)) {
                // To scan the node we need to set up the context item etc manually,
                // because ForEachAction does not use the processDescendant etc. methods
                startSelectedNode((FleetingParentNode) it);
                // A matching node is already complete, so the watch is opened, fed the single item
                // and closed at once instead of being registered.
                watch.open(Terminator.getInstance());
                watch.processItem(it);
                watch.close();
                endSelectedParentNode(Loc.NONE);
            } else {
                // If the condition didn't match (the current node is not selected), in this step:
                // we still want to add the watch so that the next one that gets selected is handled as well.
                // If parent node, use WatchManager to open a new watch on the most recent item
                watch.open(Terminator.getInstance());

                // A watch that did not match is left open with the manager so that later selected
                // nodes are still handled.
                getWatchManager().addWatch(watch, true);
            }
        } else {
            // Built lazily because a consuming action skips building it in the constructor but may
            // still receive non-parent items.
            if (actionPuller == null) {
                actionPuller = action.makeElaborator().elaborateForPull();
            }
            XPathContext context = bodyContext;
            ManualIterator iterator = (ManualIterator) context.getCurrentIterator();
            iterator.setContextItem(it);
            iterator.incrementPosition();

            Outputter out = getNextOutputter();
            try {
                // supply reports failures as unchecked exceptions; they are unwrapped so callers
                // see the declared XPathException.
                SequenceTool.supply(actionPuller.iterate(context), out::append);
            } catch (UncheckedXPathException e) {
                throw e.getXPathException();
            }
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    @Override
    public void close() throws XPathException {
        super.close();
    }

}
