// Stand-in for the engine's context item expression.
package net.sf.saxon.expr;

public class ContextItemExpression extends Expression {
    public ContextItemExpression() {
    }

    private net.sf.saxon.expr.parser.ContextItemStaticInfo staticInfo;

    public void setStaticInfo(net.sf.saxon.expr.parser.ContextItemStaticInfo info) {
        this.staticInfo = info;
    }
}
