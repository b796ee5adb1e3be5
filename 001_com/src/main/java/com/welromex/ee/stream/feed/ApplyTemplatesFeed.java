package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;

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
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * ItemFeed for the streaming case of apply-templates. Each item arriving at the feed is processed
 * immediately by the matching template rule, or by the built-in rules of the mode if none matches.
 */
public class ApplyTemplatesFeed extends ItemFeed {

    /**
     * A single minor context is used as the base context for processing all the input items; the
     * position of the context item is maintained by the manual iterator.
     */
    private final XPathContext localContext;

    /** The same manual interator object is re-used for each item in the input */
    private final ManualIterator manual;

    /** The target mode for this apply-templates instruction **/
    private final Component.M targetMode;


    /**
     * Create an ApplyTemplatesFeed that consumes items and processes templates on those
     * items, delivering the result of the templates to the next outputter in the chain.
     *
     * @param expr     the ApplyTemplates instruction represented by this feed
     * @param result   the feed to which the results are to be sent
     * @param context  the XPath dynamic context
     */

    public ApplyTemplatesFeed(ApplyTemplates expr, ItemFeed result, XPathContext context) {
        // One minor context and iterator serve all items, so the position grows with each item: 1,
        // 2, 3 and so on.
        super(expr, result, context);
        localContext = context.newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
        targetMode = expr.getTargetMode(context);
    }

    @Override
    public void append(Item item) throws XPathException {
        manual.setContextItem(item);
        // Position is incremented after the item is set, so the first item has position 1.
        manual.incrementPosition();

        // Set up the parameters array and add information supplied by the caller

        ParameterSet actualParams = Instruction.assembleParams(localContext, ((ApplyTemplates) getExpression()).getActualParams());
        ParameterSet tunnelParams = Instruction.assembleTunnelParams(localContext, ((ApplyTemplates) getExpression()).getTunnelParams());
        // A new major context per item gives each template call its own stack frame and
        // parameters.
        XPathContextMajor c2 = localContext.newContext();
        c2.setCurrentIterator(manual);

        c2.setCurrentMode(targetMode); // set the mode for the duration of this apply-templates
        c2.setCurrentComponent(targetMode);
        c2.setLocalParameters(actualParams);
        c2.setTunnelParameters(tunnelParams);
        // Clears any merge group inherited from the caller so that current-merge-group() is not
        // visible inside the templates.
        c2.setCurrentMergeGroupIterator(null);
        SequenceWriter writer = new StreamingSequenceWriter(getPipelineConfiguration(), getNextOutputter());
        Outputter output = new ComplexContentOutputter(writer);

        final Mode mode = targetMode.getActor();
        Rule rule = mode.getRule(item, c2);
        // With no matching rule, the mode's built-in rules handle the item.
        if (rule == null) {
            mode.getBuiltInRuleSet().process(item, actualParams, tunnelParams, output, c2, Loc.NONE);
        } else {
            TemplateRule template = (TemplateRule)rule.getAction();
            // The template is initialized before its stack frame map is used to open the frame.
            template.initialize();
            c2.openStackFrame(template.getStackFrameMap());
            c2.setCurrentTemplateRule(rule);
            template.apply(output, c2);
        }
    }
}
