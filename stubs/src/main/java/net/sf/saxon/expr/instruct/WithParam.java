// Stand-in for the engine's with param.
package net.sf.saxon.expr.instruct;

public class WithParam {
    public static final WithParam[] EMPTY_ARRAY = new WithParam[0];

    public static void gatherOperands(net.sf.saxon.expr.Expression parent, WithParam[] params,
                                      java.util.List<net.sf.saxon.expr.Operand> list) {
        throw new UnsupportedOperationException("WithParam.gatherOperands");
    }
}
