// Stand-in for the engine's base pattern with predicate.
package net.sf.saxon.pattern;

public class BasePatternWithPredicate {
}
