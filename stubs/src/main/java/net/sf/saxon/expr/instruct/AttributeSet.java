// Stand-in for the engine's attribute set.
package net.sf.saxon.expr.instruct;

public class AttributeSet extends Actor {
    private net.sf.saxon.om.StructuredQName name;

    public void setName(net.sf.saxon.om.StructuredQName name) {
        this.name = name;
    }

    private boolean declaredStreamable;

    public void setDeclaredStreamable(boolean streamable) {
        this.declaredStreamable = streamable;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    public net.sf.saxon.om.StructuredQName getObjectName() {
        return name;
    }
}
