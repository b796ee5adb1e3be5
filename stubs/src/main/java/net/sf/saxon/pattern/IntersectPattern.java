// Stand-in for the engine's pattern matching what both of two patterns match.
package net.sf.saxon.pattern;

public class IntersectPattern extends Pattern {

    private final Pattern p1;
    private final Pattern p2;

    public IntersectPattern(Pattern p1, Pattern p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Pattern getLhs() {
        return p1;
    }

    public Pattern getRhs() {
        return p2;
    }
}
