// Stand-in for the engine's decimal symbols.
package net.sf.saxon.trans;

public class DecimalSymbols {
    /**
     * Always throws here.
     */
    public void export(net.sf.saxon.om.StructuredQName name, net.sf.saxon.trace.ExpressionPresenter out) {
        throw new UnsupportedOperationException("DecimalSymbols.export");
    }
}
