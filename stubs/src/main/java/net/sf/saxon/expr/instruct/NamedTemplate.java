// Stand-in for the engine's named template.
package net.sf.saxon.expr.instruct;

public class NamedTemplate extends Actor {
    private boolean absentFocus;
    private net.sf.saxon.type.ItemType requiredContextItemType = net.sf.saxon.type.AnyItemType.getInstance();

    public boolean isAbsentFocus() {
        return absentFocus;
    }

    public net.sf.saxon.type.ItemType getRequiredContextItemType() {
        return requiredContextItemType;
    }
}
