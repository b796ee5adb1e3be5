// Stand-in for the engine's next iteration.
package net.sf.saxon.expr.instruct;

public class NextIteration extends Instruction {

    private WithParam[] actualParams = WithParam.EMPTY_ARRAY;

    public void setParameters(WithParam[] actualParams) {
        this.actualParams = actualParams;
    }

    public WithParam[] getParameters() {
        return actualParams;
    }
}
