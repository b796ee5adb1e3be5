// Stand-in for the engine's node predicate.
package net.sf.saxon.pattern;

public interface NodePredicate {
    boolean test(net.sf.saxon.om.NodeInfo node);
}
