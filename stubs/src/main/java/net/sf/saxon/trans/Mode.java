// Stand-in for the engine's mode (a named set of template rules).
package net.sf.saxon.trans;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

public abstract class Mode extends net.sf.saxon.expr.instruct.Actor {
    public static final StructuredQName UNNAMED_MODE_NAME = new StructuredQName("xsl", NamespaceUri.XSLT, "unnamed");
    private final StructuredQName modeName;

    public Mode(StructuredQName modeName) {
        this.modeName = modeName;
    }

    public StructuredQName getModeName() {
        return modeName;
    }

    public StructuredQName getStructuredQName() {
        return modeName;
    }

    private boolean streamable;

    public void setStreamable(boolean streamable) {
        this.streamable = streamable;
    }

    public boolean isDeclaredStreamable() {
        return streamable;
    }

    /**
     * This lookup, getNextMatchRule and applyTemplates all throw here, whereas a Saxon mode finds
     * the best-matching template rule for the item and applyTemplates runs it.
     */
    public net.sf.saxon.trans.rules.Rule getRule(net.sf.saxon.om.Item item, net.sf.saxon.expr.XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Mode.getRule");
    }

    public net.sf.saxon.trans.rules.Rule getRule(net.sf.saxon.om.Item item, int min, int max, net.sf.saxon.expr.XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Mode.getRule");
    }

    public net.sf.saxon.trans.rules.Rule getNextMatchRule(net.sf.saxon.om.Item item, net.sf.saxon.trans.rules.Rule currentRule, net.sf.saxon.expr.XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Mode.getNextMatchRule");
    }

    private net.sf.saxon.trans.rules.BuiltInRuleSet builtInRuleSet;

    public net.sf.saxon.trans.rules.BuiltInRuleSet getBuiltInRuleSet() {
        return builtInRuleSet;
    }

    public void setBuiltInRuleSet(net.sf.saxon.trans.rules.BuiltInRuleSet rules) {
        this.builtInRuleSet = rules;
    }

    public net.sf.saxon.expr.instruct.TailCall applyTemplates(net.sf.saxon.expr.instruct.ParameterSet parameters,
                                                             net.sf.saxon.expr.instruct.ParameterSet tunnelParameters,
                                                             net.sf.saxon.om.NodeInfo separator,
                                                             net.sf.saxon.event.Outputter output,
                                                             net.sf.saxon.expr.XPathContextMajor context,
                                                             net.sf.saxon.s9api.Location locationId) throws XPathException {
        throw new UnsupportedOperationException("Mode.applyTemplates");
    }

    @Override
    public net.sf.saxon.expr.Component.M getDeclaringComponent() {
        return (net.sf.saxon.expr.Component.M) super.getDeclaringComponent();
    }
}
