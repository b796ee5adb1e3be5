// Stand-in for the engine's built in rule set.
package net.sf.saxon.trans.rules;

public class BuiltInRuleSet {

    public void process(net.sf.saxon.om.Item item, net.sf.saxon.expr.instruct.ParameterSet parameters,
                        net.sf.saxon.expr.instruct.ParameterSet tunnelParams, net.sf.saxon.event.Outputter output,
                        net.sf.saxon.expr.XPathContext context, net.sf.saxon.s9api.Location locationId)
            throws net.sf.saxon.trans.XPathException {
        // Always throws; Saxon applies the built-in action.
        throw new UnsupportedOperationException("BuiltInRuleSet.process");
    }

    public BuiltInRules[] getActionForParentNodes(int nodeKind) {
        throw new UnsupportedOperationException("BuiltInRuleSet.getActionForParentNodes");
    }
}
