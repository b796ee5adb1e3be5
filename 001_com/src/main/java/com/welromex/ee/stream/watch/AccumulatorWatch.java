/*
 * Tracks the running value of one accumulator while a document is streamed, applying pre-descent
 * rules when a node starts and post-descent rules when it ends. open evaluates the initial value
 * into currentValue. startSelectedParentNode and endSelectedParentNode bracket parent nodes, while
 * processItem handles leaf nodes by applying both phases in one call. The value reached before
 * descent is recorded in preDescentStack by depth, so the getters can answer for nodes still open.
 * setWatchManager must be called before open, and setNodeStack before the first node event. A
 * failing expression is kept as a wrapped XPathException, passed unchanged through later rules,
 * and thrown only when a getter reads it.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.IndexedStack;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyExternalObject;
import net.sf.saxon.value.ObjectValue;

/**
 * AccumulatorWatch is used to implement an accumulator in
 * streamed mode. It evaluates a pattern that selects those nodes for
 * which rules in the accumulator should be applied to the node itself
 * or to any descendant nodes.
 */
public class AccumulatorWatch extends PatternWatch {

    private final Accumulator accumulator;
    private final SimpleMode preDescentMode;
    private final SimpleMode postDescentMode;
    //stored values should never be slots in the call stack as these may change once leaving a frame

    //used for pre-descent only
    private final IndexedStack<Sequence> preDescentStack = new IndexedStack<Sequence>();

    /**
     * Outputters collecting a snapshot for each element whose post-descent rule is capturing. One
     * is pushed at element start and popped in applyRule when that rule runs, so pushes and pops
     * pair up in nesting order.
     */
    private final Stack<ComplexContentOutputter> captureStack = new Stack<ComplexContentOutputter>();

    /**
     * Accumulator value after the most recent rule applied; it can hold a wrapped XPathException
     * instead of a real value.
     */
    private Sequence currentValue;

    //used to remember the last element, to avoid calling mode.getRule twice when we've already called it once.
    private FleetingNode lastPredescentNode = null;
    /**
     * Last node whose end was handled, used like lastPredescentNode to skip a node reported twice.
     */
    private FleetingNode lastPostdescentNode = null;

    /**
     * Phase of the rule currently inside applyRule; it is reset to UNSPECIFIED after every
     * evaluation and read through isBeingComputed.
     */
    private AccumulatorFn.Phase beingComputed = AccumulatorFn.Phase.UNSPECIFIED;

    /**
     * Created in open with no focus; its ManualIterator is updated in place as nodes arrive and
     * supplies the component and frame for pattern matching.
     */
    private XPathContextMajor context;

    private WatchManager watchManager;

    /**
     * Stack of currently open nodes, shared with the caller; its size gives the depth used to
     * index preDescentStack.
     */
    private Stack<FleetingNode> nodeStack;

    public AccumulatorWatch(Accumulator accumulator){
        this.accumulator = accumulator;
        this.preDescentMode = accumulator.getPreDescentRules();
        this.postDescentMode = accumulator.getPostDescentRules();
        // Matches every node, so this watch is told about all nodes and the two rule modes decide
        // which ones change the value.
        setSelection(new NodeTestPattern(AnyNodeTest.getInstance()));
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    public XPathContext getContext() {
        return context;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {

        context = watchManager.getXPathContext().newCleanContext();         // we forget the focus
        context.setCurrentComponent(accumulator.getDeclaringComponent());
        //We need to "open" a stack frame
        SlotManager slotManager = accumulator.getSlotManagerForInitialValueExpression();
        // The initial-value expression may use local variables, so a frame sized by its slot
        // manager is set before it is evaluated.
        context.setStackFrame(slotManager, SequenceTool.makeSequenceArray(slotManager.getNumberOfVariables()));
        // Later callbacks cast this iterator back to ManualIterator and set the context item and
        // position on it.
        context.setCurrentIterator(new ManualIterator());
        try {
            currentValue = ExpressionTool.eagerEvaluate(accumulator.getInitialValueExpression(), getContext());
        } catch (XPathException err) {
            currentValue = new ObjectValue<XPathException>(err);
        }
    }

    public void setNodeStack(Stack<FleetingNode> nodeStack) {
        this.nodeStack = nodeStack;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {

        int nodeNr = node.getNodeNumber();
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            // we have already visited this node. This can happen if there are two ways in which a node
            // can be selected: for example, by (//b | //a//b)
            return null;
        }

        lastPredescentNode = node;
        // set up context for evaluation of pre-descent rule
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        // The rule is looked up with the node as context item; null means no pre-descent rule
        // matches, and the value stays unchanged.
        Rule rule = preDescentMode.getRule(node, context);
        Sequence value = currentValue;
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.BEFORE;
            value = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            currentValue = value;
            if (accumulator.isTracing()) {
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": " + Err.depictSequence(value));
            }
        }

        // A capturing post-descent rule is evaluated against a snapshot rather than the streamed
        // node. So at element start a snapshot watch is registered that feeds a copy into a
        // SequenceCollector, and its outputter is pushed for applyRule to pop at the end.
        if (node.getNodeKind() == Type.ELEMENT) {
            // we may need to create a CAPTURING Watch
            Rule capture = postDescentMode.getRule(node, context);
            if (capture != null && ((AccumulatorRule) capture.getAction()).isCapturing()) {
                // create Watch for node
                SequenceCollector so = new SequenceCollector(getPipelineConfiguration());
                ComplexContentOutputter cco = new ComplexContentOutputter(so);
                ItemFeed feed = new DecomposingFeed(cco, context);
                Watch snapshotWatch = SnapshotFeed.getWatch(feed, AnchorPattern.getInstance(), watchManager, context);
                watchManager.addWatch(snapshotWatch, true);
                captureStack.push(cco);
            }
        }

        // Stored at nodeStack.size() - 1, whereas processItem stores leaf nodes at
        // nodeStack.size(); getPreDescentValue later reads the slot at node.getDepth().
        int depth = nodeStack.size();
        setAtDepth(preDescentStack, depth - 1, value);
        return null;
    }

    /**
     * Stored errors are ObjectValue wrappers around an XPathException, as built in open and
     * applyRule.
     */
    private static boolean valueIsException(Sequence value) {
        return value instanceof AnyExternalObject &&
                ((AnyExternalObject) value).getWrappedObject() instanceof XPathException;
    }

    private static void detectErrorValue(Sequence value) throws XPathException {
        if (valueIsException(value)) {
            throw (XPathException) ((AnyExternalObject) value).getWrappedObject();
        }
    }

    /**
     * Evaluates the rule's new-value expression in a clean context whose context item is the node,
     * or its captured snapshot. If currentValue already holds an error, that value is returned
     * unevaluated, so the first error is kept. A new error is wrapped and returned, not thrown.
     */
    private Sequence applyRule(FleetingNode node, Rule rule) throws XPathException {
        if (valueIsException(currentValue)) {
            return currentValue;
        }
        AccumulatorRule target = (AccumulatorRule) rule.getAction();
        Expression delta = target.getNewValueExpression();
        XPathContextMajor c2 = context.newCleanContext();
        Controller controller = c2.getController();
        assert(controller != null);
        NodeInfo targetNode = node;
        // For a capturing post-descent rule on an element, the outputter pushed at the element's
        // start is popped. The first collected item, the snapshot node, replaces the streamed node
        // as context.
        if(node.getNodeKind() == Type.ELEMENT){
            if(target.isPostDescent() && target.isCapturing()){
                ComplexContentOutputter cco = captureStack.pop();
                final SequenceCollector so = (SequenceCollector) cco.getReceiver();
                targetNode = (NodeInfo) so.getFirstItem();
            }
        }
        ManualIterator initialNode = new ManualIterator(targetNode);
        c2.setCurrentIterator(initialNode);
        c2.openStackFrame(target.getStackFrameMap());
        // Slot 0 passes the previous accumulator value into the rule's expression.
        c2.setLocalVariable(0, currentValue);
        c2.setCurrentComponent(accumulator.getDeclaringComponent());
        // temporary output state for an accumulator rule
        c2.setTemporaryOutputState(130);

        try {
            return ExpressionTool.eagerEvaluate(delta, c2);
        } catch (XPathException e) {
            return new ObjectValue<XPathException>(e);
        }
    }

    /**
     * Replaces the entry at depth if one exists, otherwise pushes. For example, with two entries,
     * depth 2 pushes a third, while depth 1 overwrites the second, reusing the slot left by an
     * earlier sibling.
     */
    private static void setAtDepth(IndexedStack<Sequence> stack, int depth, Sequence value) {
        if (depth >= stack.size()) {
            stack.push(value);
        } else {
            stack.set(depth, value);
        }
    }

    /**
     * True only while a rule of the given phase is being evaluated; for UNSPECIFIED it is true
     * whenever no rule is running.
     */
    public boolean isBeingComputed(AccumulatorFn.Phase phase) {
        return beingComputed == phase;
    }

    @Override
    public void processItem(Item item) throws XPathException {

        FleetingNode node = (FleetingNode)item;
        // Attributes are skipped entirely: no rule is applied and no pre-descent value is stored
        // for them.
        if(node.getNodeKind() == Type.ATTRIBUTE){
            return;
        }

        // set up context for evaluation of pre-descent rule
        ManualIterator iter = (ManualIterator) context.getCurrentIterator();
        iter.setContextItem(item);
        iter.incrementPosition();

        int nodeNr = node.getNodeNumber();
        if (lastPredescentNode != null && nodeNr == lastPredescentNode.getNodeNumber()) {
            // we have already visited this node. This can happen if there are two ways in which a node
            // can be selected: for example, by (//b | //a//b)
            return;
        }

        lastPredescentNode = node;
        // process pre-descent rules
        Rule rule = preDescentMode.getRule(item, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.BEFORE;
            currentValue = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            if(accumulator.isTracing()){
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " BEFORE " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
        // The pre-descent value is recorded before the post-descent rule runs, so a later
        // getPreDescentValue for this leaf returns the BEFORE value.
        int depth = nodeStack.size();
        setAtDepth(preDescentStack, depth, currentValue);

        // A leaf has no descendants, so its post-descent rule follows straight after the
        // pre-descent one.
        rule = postDescentMode.getRule(item, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.AFTER;
            currentValue = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            if(accumulator.isTracing()){
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }

    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // The ending node is taken from the top of nodeStack, so it must still be on the stack
        // when this is called.
        FleetingNode node = nodeStack.peek();

        // set up context for evaluation of post-descent rule
        // don't need to set up context item/position as these should already be set

        int nodeNr = node.getNodeNumber();
        if (lastPostdescentNode != null && nodeNr == lastPostdescentNode.getNodeNumber()) {
            // we have already visited this node. This can happen if there are two ways in which a node
            // can be selected: for example, by (//b | //a//b)
            return;
        }

        lastPostdescentNode = node;
        // We have to visit the rule AFTER the descent,
        Rule rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            beingComputed = AccumulatorFn.Phase.AFTER;
            currentValue = applyRule(node, rule);
            beingComputed = AccumulatorFn.Phase.UNSPECIFIED;
            if(accumulator.isTracing()){
                context.getConfiguration().getLogger().info(accumulator.getAccumulatorName().getDisplayName() + " AFTER " + Navigator.getPath(node) + ": " + Err.depictSequence(currentValue));
            }
        }
    }

    @Override
    public void close() throws XPathException {
    }

    /**
     * If no node has started yet, or this node has a higher node number than the last one started,
     * its start is processed now. The value stored at the node's depth is then returned, or thrown
     * if it holds a wrapped error.
     */
    public Sequence getPreDescentValue(FleetingNode node) throws XPathException {

        if (lastPredescentNode == null || node.getNodeNumber() > lastPredescentNode.getNodeNumber()) {
            if (node instanceof FleetingParentNode) {
                startSelectedParentNode((FleetingParentNode)node, Loc.NONE);
            } else {
                processItem(node);
            }
        }

        // return the in-scope value
        Sequence value = preDescentStack.get(node.getDepth());
        detectErrorValue(value);
        return value;
    }

    /**
     * Reads the stored value directly with no catch-up processing, so depth must lie within the
     * stack's current size.
     */
    public Sequence getPreDescentValueAtDepth(int depth) throws XPathException {
        Sequence value = preDescentStack.get(depth);
        detectErrorValue(value);
        return value;
    }

    /**
     * A null argument means the node on top of nodeStack. If that node's number is past the last
     * end handled, its end is processed now; for a parent node this acts on the stack top. The
     * result is currentValue, not a value stored per node.
     */
    public Sequence getPostDescentValue(FleetingNode node2) throws XPathException {

        FleetingNode node = node2;
        if(node == null){
            node = nodeStack.peek();
        }

        if (lastPostdescentNode == null || node.getNodeNumber() > lastPostdescentNode.getNodeNumber()) {
            if (node instanceof FleetingParentNode) {
                endSelectedParentNode(Loc.NONE);
            }
            else {
                processItem(node);
            }
        }

        Sequence value = currentValue;
        detectErrorValue(value);
        return value;

    }

}
