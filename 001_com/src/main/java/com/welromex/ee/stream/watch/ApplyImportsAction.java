/*
 * Acts as the apply-templates action for apply-imports. It inherits all other behaviour and
 * changes only rule lookup, limiting it to rules of lower precedence than the current template
 * rule.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;

public class ApplyImportsAction extends ApplyTemplatesAction {
    public ApplyImportsAction(Expression expression, ItemFeed result, XPathContext context) throws XPathException {
        super(expression, result, context);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        Rule currentRule = getLocalContext().getCurrentTemplateRule();
        int min = currentRule.getMinImportPrecedence();
        // For example, a current rule with precedence 5 and minimum import precedence 2 searches
        // precedences 2 to 4.
        int max = currentRule.getPrecedence() - 1;
        return ((Mode)getMode().getActor()).getRule(node, min, max, getContext());
    }
}
