// Stand-in for the engine's mode holding its own template rules.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

public class SimpleMode extends Mode {
    private final java.util.List<net.sf.saxon.trans.rules.RuleChain> ruleChains = new java.util.ArrayList<>();

    public SimpleMode(StructuredQName modeName) {
        super(modeName);
    }

    public java.util.List<net.sf.saxon.trans.rules.RuleChain> getRuleChains() {
        return ruleChains;
    }

    public net.sf.saxon.trans.rules.Rule makeRule(net.sf.saxon.pattern.Pattern pattern, net.sf.saxon.trans.rules.RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence, int part) {
        return new net.sf.saxon.trans.rules.Rule(pattern, action, precedence, minImportPrecedence, priority, sequence, part);
    }

    public net.sf.saxon.trans.rules.RuleSearchState makeRuleSearchState(net.sf.saxon.trans.rules.RuleChain chain, net.sf.saxon.expr.XPathContext context) {
        return new net.sf.saxon.trans.rules.RuleSearchState();
    }

    public static void allocateBindingSlotsRecursive(net.sf.saxon.expr.PackageData pack, Mode mode, net.sf.saxon.expr.Expression exp,
                                                     java.util.List<net.sf.saxon.expr.ComponentBinding> bindings) {
        throw new UnsupportedOperationException("SimpleMode.allocateBindingSlotsRecursive");
    }

    public void optimizeRules() {
    }

    public void addRule(net.sf.saxon.pattern.Pattern pattern, net.sf.saxon.trans.rules.Rule newRule) {
        // Each rule gets a new chain of its own here, whereas Saxon's mode adds it to an existing
        // chain chosen from the pattern and ordered by precedence and priority.
        net.sf.saxon.trans.rules.RuleChain chain = new net.sf.saxon.trans.rules.RuleChain(newRule);
        ruleChains.add(chain);
    }

    public void allocateAllPatternSlots() {
    }

    public void computeRankings(int start) throws XPathException {
    }
}
