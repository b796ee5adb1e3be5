// Stand-in for the engine's component of a package (a declaration bound in a package).
package net.sf.saxon.expr;

public class Component<A> {
    private final A actor;

    public Component(A actor) {
        this.actor = actor;
    }

    public A getActor() {
        return actor;
    }

    public static class M extends Component<net.sf.saxon.trans.Mode> {
        public M(net.sf.saxon.trans.Mode mode) {
            super(mode);
        }
    }
}
