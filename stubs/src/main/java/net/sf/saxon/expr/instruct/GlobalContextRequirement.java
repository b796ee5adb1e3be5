// Stand-in for the engine's global context requirement.
package net.sf.saxon.expr.instruct;

public class GlobalContextRequirement {
    public void export(net.sf.saxon.trace.ExpressionPresenter out) throws net.sf.saxon.trans.XPathException {
        // Always throws in this stub, whereas Saxon writes the requirement to the presenter.
        throw new UnsupportedOperationException("GlobalContextRequirement.export");
    }

    private net.sf.saxon.type.ItemType requiredItemType = net.sf.saxon.type.AnyItemType.getInstance();

    public net.sf.saxon.type.ItemType getRequiredItemType() {
        return requiredItemType;
    }

    public void setRequiredItemType(net.sf.saxon.type.ItemType requiredItemType) {
        this.requiredItemType = requiredItemType;
    }
}
