// Stand-in for the engine's ancestor qualified pattern.
package net.sf.saxon.pattern;

public class AncestorQualifiedPattern extends Pattern {
    private final Pattern basePattern;
    private final Pattern upperPattern;
    private final int upwardsAxis;

    public AncestorQualifiedPattern(Pattern basePattern, Pattern upperPattern, int upwardsAxis) {
        this.basePattern = basePattern;
        this.upperPattern = upperPattern;
        this.upwardsAxis = upwardsAxis;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    public Pattern getUpperPattern() {
        return upperPattern;
    }

    public int getUpwardsAxis() {
        return upwardsAxis;
    }
}
