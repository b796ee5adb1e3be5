// Stand-in for the engine's parent node constructor.
package net.sf.saxon.expr.instruct;

public abstract class ParentNodeConstructor extends Instruction {
    private net.sf.saxon.expr.Expression content;
    private boolean preservingTypes = true;
    private int validationAction;
    private net.sf.saxon.lib.ParseOptions validationOptions;

    public net.sf.saxon.expr.Expression getContentExpression() {
        return content;
    }

    public boolean isPreservingTypes() {
        return preservingTypes;
    }

    public int getValidationAction() {
        return validationAction;
    }

    public net.sf.saxon.lib.ParseOptions getValidationOptions() {
        return validationOptions;
    }
}
