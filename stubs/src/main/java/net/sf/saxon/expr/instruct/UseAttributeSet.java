// Stand-in for the engine's use attribute set.
package net.sf.saxon.expr.instruct;

public class UseAttributeSet extends Instruction {
    private net.sf.saxon.om.StructuredQName targetName;
    private boolean declaredStreamable;

    public net.sf.saxon.om.StructuredQName getTargetAttributeSetName() {
        return targetName;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }
}
