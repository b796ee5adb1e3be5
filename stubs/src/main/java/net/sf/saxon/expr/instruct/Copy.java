// Stand-in for the engine's copy.
package net.sf.saxon.expr.instruct;

public class Copy extends ElementCreator {
    private boolean copyNamespaces;
    private boolean bequeathNamespacesToChildren;
    private boolean preservingTypes;
    private int validationAction;
    private net.sf.saxon.lib.ParseOptions validationOptions;

    public boolean isCopyNamespaces() {
        return copyNamespaces;
    }

    public boolean isBequeathNamespacesToChildren() {
        return bequeathNamespacesToChildren;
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
