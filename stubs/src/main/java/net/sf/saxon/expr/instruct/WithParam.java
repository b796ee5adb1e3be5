// Stand-in for the engine's with param.
package net.sf.saxon.expr.instruct;

public class WithParam {
    public static final WithParam[] EMPTY_ARRAY = new WithParam[0];

    /**
     * Throws in this stub, whereas Saxon adds an operand for each parameter's select expression to
     * the list.
     */
    public static void gatherOperands(net.sf.saxon.expr.Expression parent, WithParam[] params,
                                      java.util.List<net.sf.saxon.expr.Operand> list) {
        throw new UnsupportedOperationException("WithParam.gatherOperands");
    }

    private int slotNumber;
    private net.sf.saxon.expr.Expression select;

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slot) {
        this.slotNumber = slot;
    }

    public void setSelectExpression(net.sf.saxon.expr.Expression select) {
        this.select = select;
    }

    public net.sf.saxon.om.Sequence getSelectValue(net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("WithParam.getSelectValue");
    }
}
