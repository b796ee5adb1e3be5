// Stand-in for the engine's let expression.
package net.sf.saxon.expr;

public class LetExpression extends Assignation {

    private boolean needsEagerEvaluation;
    private boolean needsLazyEvaluation;

    public void setNeedsEagerEvaluation(boolean req) {
        this.needsEagerEvaluation = req;
    }

    public void setNeedsLazyEvaluation(boolean req) {
        this.needsLazyEvaluation = req;
    }

    public boolean isNeedsLazyEvaluation() {
        return needsLazyEvaluation;
    }

    /**
     * Does nothing here; Saxon rebuilds the list of references to the bound variable.
     */
    public void rebuildReferenceList(boolean force) {
    }

    /**
     * Throws here; Saxon evaluates the bound value.
     */
    public net.sf.saxon.om.Sequence eval(XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("LetExpression.eval");
    }
}
