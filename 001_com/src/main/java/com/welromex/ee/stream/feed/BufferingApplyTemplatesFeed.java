package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ListIterator;

/**
 * Item feed for an apply-templates instruction in which all the selected items are buffered, and
 * the templates are then applied to them in non-streaming mode when the input is closed.
 */
public class BufferingApplyTemplatesFeed extends ItemFeed {

    // The selected items are buffered until further notice
    private final List<Item> inputValue = new ArrayList<>(4);

    /** The target mode for this apply-templates instruction **/
    private final Component.M targetMode;

    public BufferingApplyTemplatesFeed(ApplyTemplates expr, ItemFeed result, XPathContext context) {
        super(expr, result, context);
        targetMode = expr.getTargetMode(context);
    }

    @Override
    public void append(Item item) throws XPathException {
        // Items are only collected here; all template processing waits until close().
        inputValue.add(item);
    }

    @Override
    public void close() throws XPathException {
        XPathContextMajor c2 = getContext().newContext();
        // Tracking focus over the buffered list gives position() and last() their usual values
        // over the whole sequence.
        c2.trackFocus(new ListIterator.Of<>(inputValue));

        // Set up the parameters array and add information supplied by the caller

        ParameterSet actualParams = Instruction.assembleParams(getContext(), ((ApplyTemplates) getExpression()).getActualParams());
        ParameterSet tunnelParams = Instruction.assembleTunnelParams(getContext(), ((ApplyTemplates) getExpression()).getTunnelParams());

        c2.setCurrentMode(targetMode); // set the mode for the duration of this apply-templates
        c2.setCurrentComponent(targetMode);
        c2.setLocalParameters(actualParams);
        c2.setTunnelParameters(tunnelParams);
        c2.setCurrentMergeGroupIterator(null);
        SequenceWriter writer = new StreamingSequenceWriter(getPipelineConfiguration(), getNextOutputter());
        Outputter output = new ComplexContentOutputter(writer);

        final Mode mode = targetMode.getActor();

        // The iterator from trackFocus is the one that must be advanced, so that the focus follows
        // each item.
        FocusIterator iter = c2.getCurrentIterator();
        Item item;
        while ((item = iter.next()) != null) {
            Rule rule = mode.getRule(item, c2);
            if (rule == null) {
                mode.getBuiltInRuleSet().process(item, actualParams, tunnelParams, output, c2, Loc.NONE);
            } else {
                TemplateRule template = (TemplateRule)rule.getAction();
                template.initialize();
                // A new stack frame is opened per item within the same context, replacing the
                // previous template's frame.
                c2.openStackFrame(template.getStackFrameMap());
                c2.setCurrentTemplateRule(rule);
                template.apply(output, c2);
            }
        }
        getNextOutputter().close();
    }
}
