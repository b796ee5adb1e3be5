// Stand-in for the engine's rule set with warnings.
package net.sf.saxon.trans.rules;

public class RuleSetWithWarnings extends BuiltInRuleSet {

    /**
     * Reports nothing here.
     */
    public void outputWarning(net.sf.saxon.om.Item item, net.sf.saxon.expr.XPathContext context) {
    }
}
