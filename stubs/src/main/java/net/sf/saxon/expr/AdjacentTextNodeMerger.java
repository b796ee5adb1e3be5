// Stand-in for the engine's adjacent text node merger.
package net.sf.saxon.expr;

public class AdjacentTextNodeMerger extends UnaryExpression {
    public AdjacentTextNodeMerger(Expression p0) {
        super(p0);
    }
}
