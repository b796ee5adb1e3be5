// Stand-in for the engine's pattern that sets current.
package net.sf.saxon.pattern;

public class PatternThatSetsCurrent extends Pattern {
    private net.sf.saxon.expr.LocalBinding currentBinding;

    public net.sf.saxon.expr.LocalBinding getCurrentBinding() {
        return currentBinding;
    }
}
