// Stand-in for the engine's general comparison with XPath 2.0 rules.
package net.sf.saxon.expr;

public class GeneralComparison20 extends GeneralComparison {

    public GeneralComparison20(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }
}
