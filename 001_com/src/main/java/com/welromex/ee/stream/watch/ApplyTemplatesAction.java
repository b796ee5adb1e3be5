/*
 * Performs apply-templates over streamed input: for each selected item or parent node, it finds a
 * rule in the current mode and then runs a built-in rule, evaluates a template body directly, or
 * registers a watch with the WatchManager so the node's subtree is handled as events arrive. open
 * must run before any node or item is delivered, because it builds the shared localContext whose
 * ManualIterator both startSelectedParentNode and append advance. setMode and setWatchManager must
 * also be called first. Nested actions created here share this action's mode, watch manager and
 * parameter sets.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.feed.ShallowCopyEventFeed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.trans.TemplateRuleEE;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ITemplateCall;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.MultipleNodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.BuiltInRuleSet;
import net.sf.saxon.trans.rules.BuiltInRules;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleSetWithWarnings;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

/**
 * This action is generally at the end of a path of watches, because it typically invokes a template with
 * an xsl:apply-templates instruction in it, thus acting a bit like a watch. So it needs to open a watch on the
 * subtree of XML matching the template rule.
 *
 *
 */
public class ApplyTemplatesAction extends ItemFeed {

    /**
     * Mode whose actor supplies user rules and the built-in rule set; open copies it into
     * localContext, and every node or item lookup dereferences it.
     */
    private Component.M mode;
    /**
     * Created by open and reused for every node and item, so the focus position keeps counting
     * across the whole selection.
     */
    private XPathContextMajor localContext;
    private WatchManager watchManager;
    /**
     * Stay null until open assembles them from the instruction or a setter presets them; nested
     * actions get null instructions, so their preset values survive open.
     */
    private ParameterSet actualParams = null;
    private ParameterSet tunnelParams = null;

    /**
     * Read once at construction, so enabling tracing on the controller later has no effect on this
     * action.
     */
    boolean tracing;


    /**
     * Constructor given a feed for the result he items constructed, and the XPathContext from which non-context
     * dependent information can be established.
     *
     * @param result The {@link ItemFeed} to which all items are given that are constructed on the fly.
     * @param context XPathContext dynamic evaluation
     */
    public ApplyTemplatesAction(Expression instruction, ItemFeed result, XPathContext context) {
        super(instruction, result, context);
        tracing = context.getController().isTracing();
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // The inherited open runs first, so getContext() is ready before parameters are evaluated
        // against it.
        super.open(terminator);
        // Nested actions built below pass a null instruction, so this block is skipped and the
        // parameters set by the parent stay in place.
        ITemplateCall exp = (ITemplateCall) getExpression();
        if (exp != null) {
            computeActualParams(exp.getActualParams());
            computeTunnelParams(exp.getTunnelParams());
        }
        // A major context with its own ManualIterator; each delivered node or item overwrites the
        // context item and increments the position, so after three items the position is one
        // higher than after two.
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);

        localContext.setCurrentComponent(mode);
        localContext.setLocalParameters(actualParams);
        localContext.setTunnelParameters(tunnelParams);
        localContext.setCurrentMode(mode);
        localContext.setCurrentComponent(mode);
        localContext.setCurrentGroupIterator(null);
        localContext.setCurrentMergeGroupIterator(null);

    }

    public void computeActualParams(WithParam[] params) throws XPathException {
        // Evaluated once per open against the instruction's context, not localContext; every
        // template applied by this action then receives the same parameter values.
        actualParams = Instruction.assembleParams(getContext(), params);
    }

    public void computeTunnelParams(WithParam[] params) throws XPathException {
        tunnelParams = Instruction.assembleTunnelParams(getContext(), params);
    }

    /**
     * Preset the local parameters
     * @param params the parameters
     */
    public void setActualParams(ParameterSet params) {
        this.actualParams = params;
    }

    /**
     * Preset the tunnel parameters
     * @param params the parameters
     */
    public void setTunnelParams(ParameterSet params) {
        this.tunnelParams = params;
    }

    /**
     * Returns null until open has run.
     */
    protected XPathContext getLocalContext() {
        return localContext;
    }

    /**
     * Set the mode
     *
     * @param mode the mode
     */
    public void setMode(Component.M mode) {
        this.mode = mode;
    }

    /**
     * Get the mode
     *
     * @return mode the mode
     */
    public Component getMode() {
        return mode;
    }

    /**
     * Initialize with the watch manager to which new watches are added
     * @param watchManager the watch manager for watches opened while applying templates
     */
    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            listener.startCurrentItem(node);
        }
        // The cast holds because open installed a ManualIterator as the current iterator.
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();

        // Stays null except in the consuming-template branch; the check after the rule lookup uses
        // it to decide whether a watch must be opened.
        ComponentInversion inversion = null;
        Rule rule = getRule(node);
        // Created per node; only the attribute path and the non-consuming body write through it.
        StreamingSequenceWriter streamingSequenceWriter = new StreamingSequenceWriter(getPipelineConfiguration(),
                                                                                      getNextOutputter());
        // No user rule matched, so the mode's built-in rule set decides what happens to the node
        // and its subtree.
        if (rule == null) {
            final BuiltInRuleSet builtInRuleSet = mode.getActor().getBuiltInRuleSet();
            if (builtInRuleSet instanceof RuleSetWithWarnings) {
                ((RuleSetWithWarnings)builtInRuleSet).outputWarning(node, localContext);
            }
            // Only the first entry selects a case; the default case scans every entry. For an
            // element whose entries include both APPLY_TEMPLATES_TO_ATTRIBUTES and
            // APPLY_TEMPLATES_TO_CHILDREN, both flags become true, so attributes are processed now
            // and children through a watch.
            BuiltInRules[] action = builtInRuleSet.getActionForParentNodes(node.getNodeKind());
            switch (action[0]) {
                case DEEP_COPY: {
                    // NoOpenOrCloseFeed lets the copy write into the result feed without opening
                    // or closing it, because this action owns that feed's lifetime.
                    ItemFeed out = new NoOpenOrCloseFeed(getResultFeed(), getContext());
                    // The copy watch matches the anchor, so the whole subtree of this node is
                    // copied as its events arrive.
                    Watch copyWatch = CopyOfFeed.getWatch(out, AnchorPattern.getInstance(), watchManager, getContext());
                    watchManager.addWatch(copyWatch, true);
                    return null;
                }
                case FAIL: {
                    // Raised when the built-in rules require a user rule; the message includes the
                    // node's path and the error code XTDE0555.
                    XPathException err = new XPathException("No user-defined template rule matches the node " +
                                                                    Navigator.getPath(node),
                            "XTDE0555");
                    err.setLocator(locationId);
                    throw err;
                }

                case DEEP_SKIP:
                    // No watch is registered, so the node's subtree produces no output.
                    return null;

                case SHALLOW_COPY: {
                    XPathContext context = localContext;
                    Outputter nextOutputter = getNextOutputter();
                    // The node itself is shallow-copied through ShallowCopyEventFeed, while its
                    // children are routed back through template rules by the nested action below.
                    ShallowCopyEventFeed copyFeed = new ShallowCopyEventFeed(mode.getActor(),
                                                                             new DecomposingFeed(nextOutputter, context),
                                                                             context);

                    // A null instruction makes the nested action keep the mode and parameters
                    // copied from this one.
                    ApplyTemplatesAction actor = new ApplyTemplatesAction(null, copyFeed, context);
                    actor.setMode(mode);
                    actor.setWatchManager(watchManager);
                    actor.setActualParams(actualParams);
                    actor.setTunnelParams(tunnelParams);
                    watchManager.addWatch(new Trigger(CHILD_NODE_SELECTION, actor, context), true);

                    return null;
                }
                default: {
                    boolean applyTemplatesToAttributes = false;
                    boolean applyTemplatesToChildren = false;
                    for (BuiltInRules i : action) {
                        if (i == BuiltInRules.APPLY_TEMPLATES_TO_ATTRIBUTES) {
                            applyTemplatesToAttributes = true;
                        } else if (i == BuiltInRules.APPLY_TEMPLATES_TO_CHILDREN) {
                            applyTemplatesToChildren = true;
                        }
                    }
                    // Attributes of a streamed element can be read immediately, so templates are
                    // applied to them synchronously in a child context that tracks the attribute
                    // iterator; other node kinds have no attributes.
                    if (applyTemplatesToAttributes && node.getNodeKind() == Type.ELEMENT) {
                        AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
                        XPathContextMajor attributeContext = localContext.newContext();
                        attributeContext.trackFocus(atts);
                        mode.getActor().applyTemplates(actualParams,
                                                       tunnelParams,
                                                       null,
                                                       new ComplexContentOutputter(streamingSequenceWriter),
                                                       attributeContext,
                                                       locationId);
                    }
                    // Children arrive only as later events, so a Trigger on child-node selection
                    // hands each child to a nested action in the same mode.
                    if (applyTemplatesToChildren) {
                        ItemFeed out = new NoOpenOrCloseFeed(getResultFeed(), localContext);
                        ApplyTemplatesAction actor = new ApplyTemplatesAction(null, out, getContext());
                        actor.setMode(mode);
                        actor.setWatchManager(watchManager);
                        actor.setActualParams(actualParams);
                        actor.setTunnelParams(tunnelParams);
                        Watch watch = new Trigger(CHILD_NODE_SELECTION, actor, localContext);
                        watchManager.addWatch(watch, true);
                    }
                }
            }

        } else {
            // initialize must run before the body or the inversion is read.
            TemplateRuleEE template = (TemplateRuleEE)rule.getAction();
            template.initialize();
            // Determine the sweep of the template's body
            Expression body = template.getBody();
            // A non-consuming body does not need to read the node's descendants, so it is run at
            // once against the node.
            if (Streamability.getSweep(body) != Sweep.CONSUMING) {
                // The template is not consuming, so it is evaluated the same for streaming as for
                // non-streaming.
                localContext.openStackFrame(template.getStackFrameMap());

                // Parameters and the current rule are set after the new stack frame is opened, so
                // the body sees them in its own frame.
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
                localContext.setCurrentMergeGroupIterator(null);

                body.process(new ComplexContentOutputter(streamingSequenceWriter), localContext);
            } else {

                // The template is consuming, so it is evaluated by means of its inversion
                inversion = template.getInversion();
                // set up a new local context frame for the body. We need to set local variables that the body may need.
                localContext.openStackFrame(inversion.getStackFrame());
                // A consuming body cannot run yet; the context is prepared now, and the
                // inversion's watch registered after this branch evaluates the body as descendant
                // events stream in.
                localContext.setLocalParameters(actualParams);
                localContext.setTunnelParameters(tunnelParams);
                localContext.setCurrentTemplateRule(rule);
                localContext.setCurrentMode(mode);
                localContext.setCurrentComponent(mode);
                localContext.setCurrentMergeGroupIterator(null);
            }

        }

        if (inversion != null) {
            Watch watch = inversion.getWatch(watchManager,
                                             new NoOpenOrCloseFeed(getResultFeed(), getContext()),
                                             localContext);
            // Anchoring limits the watch to the subtree of this node.
            watch.setAnchorNode(node);
            watchManager.addWatch(watch, true);
        }

        // Every path returns null, so no Receiver is handed back for the node's content.
        return null;
    }

    protected Rule getRule(FleetingNode node) throws XPathException {
        // Matching uses localContext, whose focus was just set to the node by the caller.
        return mode.getActor().getRule(node, localContext);
    }

    /**
     * Deliver an item of results
     *
     * @param item The item
     */
    @Override
    public void append(Item item) throws XPathException {
        // Once the feed has failed, later items are ignored rather than processed.
        if (hasFailed()) {
            return;
        }
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            listener.startCurrentItem(item);
        }

        // The same iterator as the node path, so positions continue across nodes and items.
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();

        iter.setContextItem(item);
        iter.incrementPosition();

        // The rule is stored as the current template rule even when null, which means the built-in
        // rules are used below.
        Rule rule = mode.getActor().getRule(item, localContext);
        localContext.setCurrentTemplateRule(rule);
        localContext.setCurrentComponent(mode);
        localContext.setCurrentMode(mode);

        StreamingSequenceWriter streamingSequenceWriter = new StreamingSequenceWriter(getPipelineConfiguration(),
                                                                                      getNextOutputter());
        ComplexContentOutputter output = new ComplexContentOutputter(streamingSequenceWriter);
        if (rule == null) {
            BuiltInRuleSet rules = mode.getActor().getBuiltInRuleSet();
            try {
                // Errors go to dynamicError and the method returns early, so endCurrentItem is not
                // reported for that item.
                rules.process(item, actualParams, tunnelParams, output, localContext, Loc.NONE);
            } catch (XPathException e) {
                dynamicError(e);
                return;
            }
        } else {
            TemplateRule template = (TemplateRule)rule.getAction();
            template.initialize();
            // A fresh stack frame is opened for each item, sized by the template's own frame map.
            localContext.openStackFrame(template.getStackFrameMap());
            try {
                template.apply(output, localContext);
            } catch (XPathException e) {
                dynamicError(e);
                return;
            }
        }

        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            listener.endCurrentItem(item);
        }

    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (tracing) {
            TraceListener listener = getContext().getController().getTraceListener();
            // Reports the instruction context's item, not the node passed to
            // startSelectedParentNode.
            listener.endCurrentItem(getContext().getContextItem());
        }
    }

    @Override
    public void close() throws XPathException {
        super.close();

    }

    /**
     * Matches any child-kind node whose parent matches the anchor, meaning the direct children of
     * the node a watch is anchored on.
     */
    private static final AncestorQualifiedPattern CHILD_NODE_SELECTION =
            new AncestorQualifiedPattern(new NodeTestPattern(MultipleNodeKindTest.CHILD_NODE), AnchorPattern.getInstance(), AxisInfo.PARENT);

}
