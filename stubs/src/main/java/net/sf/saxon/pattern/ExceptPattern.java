// Stand-in for the engine's except pattern.
package net.sf.saxon.pattern;

public class ExceptPattern extends Pattern {
    private final Pattern p1;
    private final Pattern p2;

    public ExceptPattern(Pattern p1, Pattern p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
