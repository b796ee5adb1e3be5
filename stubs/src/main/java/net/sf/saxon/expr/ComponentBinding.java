// Stand-in for the engine's binding of a component reference to its target component.
package net.sf.saxon.expr;

import net.sf.saxon.trans.SymbolicName;

public class ComponentBinding {
    private final SymbolicName symbolicName;
    private final Component<?> target;

    public ComponentBinding(SymbolicName symbolicName, Component<?> target) {
        this.symbolicName = symbolicName;
        this.target = target;
    }

    public SymbolicName getSymbolicName() {
        return symbolicName;
    }

    public Component<?> getTarget() {
        return target;
    }
}
