// Stand-in for the engine's component of a package (a declaration bound in a package).
package net.sf.saxon.expr;

/**
 * makeComponent fills in visibility, provenance and both packages on a new instance. baseComponent
 * is never set, so it stays null; getComponentBindings hands out the live list; and export throws
 * UnsupportedOperationException.
 */
public class Component<A extends net.sf.saxon.expr.instruct.Actor> {
    private final A actor;
    private net.sf.saxon.trans.Visibility visibility;
    private net.sf.saxon.trans.VisibilityProvenance provenance;
    private net.sf.saxon.style.StylesheetPackage containingPackage;
    private net.sf.saxon.style.StylesheetPackage declaringPackage;
    private Component<A> baseComponent;
    private final java.util.List<ComponentBinding> componentBindings = new java.util.ArrayList<>();

    public Component(A actor) {
        this.actor = actor;
    }

    public static <A extends net.sf.saxon.expr.instruct.Actor> Component<A> makeComponent(
            A actor, net.sf.saxon.trans.Visibility visibility, net.sf.saxon.trans.VisibilityProvenance provenance,
            net.sf.saxon.style.StylesheetPackage containingPackage, net.sf.saxon.style.StylesheetPackage declaringPackage) {
        Component<A> c = new Component<>(actor);
        c.visibility = visibility;
        c.provenance = provenance;
        c.containingPackage = containingPackage;
        c.declaringPackage = declaringPackage;
        return c;
    }

    public A getActor() {
        return actor;
    }

    public net.sf.saxon.trans.Visibility getVisibility() {
        return visibility;
    }

    public Component<A> getBaseComponent() {
        return baseComponent;
    }

    public java.util.List<ComponentBinding> getComponentBindings() {
        return componentBindings;
    }

    public void export(net.sf.saxon.trace.ExpressionPresenter out, java.util.Map<Component, Integer> componentIdMap,
                       java.util.Map<net.sf.saxon.style.StylesheetPackage, Integer> packageIdMap) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("Component.export");
    }

    public static class M extends Component<net.sf.saxon.trans.Mode> {
        public M(net.sf.saxon.trans.Mode mode) {
            super(mode);
        }
    }
}
