// Stand-in for the engine's pattern maker.
package net.sf.saxon.pattern;

public class PatternMaker {
    public static int getAxisForPathStep(net.sf.saxon.expr.Expression step) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("PatternMaker.getAxisForPathStep");
    }
}
