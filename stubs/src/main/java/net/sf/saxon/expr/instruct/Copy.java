// Stand-in for the engine's copy.
package net.sf.saxon.expr.instruct;

public class Copy extends ElementCreator {
    private boolean copyNamespaces;

    public boolean isCopyNamespaces() {
        return copyNamespaces;
    }
}
