// Stand-in for the engine's instruction.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public abstract class Instruction extends Expression {

    private boolean isInstruction = true;

    public boolean isInstruction() {
        return isInstruction;
    }

    public void setInstruction(boolean inst) {
        this.isInstruction = inst;
    }

    /**
     * Both assemble methods throw in this stub, whereas Saxon evaluates the actual parameters into
     * a ParameterSet.
     */
    public static ParameterSet assembleParams(net.sf.saxon.expr.XPathContext context, WithParam[] actualParams)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Instruction.assembleParams");
    }

    public static ParameterSet assembleTunnelParams(net.sf.saxon.expr.XPathContext context, WithParam[] actualParams)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Instruction.assembleTunnelParams");
    }
}
