// Stand-in for the engine's base pattern with predicate.
package net.sf.saxon.pattern;

public class BasePatternWithPredicate extends Pattern implements PatternWithPredicate {
    private final Pattern basePattern;
    private final net.sf.saxon.expr.Expression predicate;

    public BasePatternWithPredicate(Pattern basePattern, net.sf.saxon.expr.Expression predicate) {
        this.basePattern = basePattern;
        this.predicate = predicate;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    @Override
    public net.sf.saxon.expr.Expression getPredicate() {
        return predicate;
    }
}
