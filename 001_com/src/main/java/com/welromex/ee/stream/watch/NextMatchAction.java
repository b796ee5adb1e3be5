package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

/**
 * The action of xsl:next-match in streamed mode: the current node is processed by the template
 * rule that would have been chosen next after the current template rule.
 */
public class NextMatchAction extends ApplyTemplatesAction {

    public NextMatchAction(Expression expression, ItemFeed result, XPathContext context) {
        super(expression, result, context);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        // The current rule comes from the local context, so the search resumes after the rule
        // whose template holds the xsl:next-match.
        Rule currentRule = getLocalContext().getCurrentTemplateRule();
        return ((Mode) getMode().getActor()).getNextMatchRule(node, currentRule, getContext());
    }
}
