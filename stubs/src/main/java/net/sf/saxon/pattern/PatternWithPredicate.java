// Stand-in for the engine's pattern with predicate.
package net.sf.saxon.pattern;

public interface PatternWithPredicate {
    net.sf.saxon.expr.Expression getPredicate();
}
