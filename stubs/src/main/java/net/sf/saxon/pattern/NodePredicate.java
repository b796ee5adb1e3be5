// Stand-in for the engine's node predicate.
package net.sf.saxon.pattern;

public class NodePredicate {
}
