// Stand-in for the engine's node selector.
package net.sf.saxon.pattern;

public class NodeSelector implements NodePredicate {

    private final java.util.function.Predicate<? super net.sf.saxon.om.NodeInfo> predicate;

    private NodeSelector(java.util.function.Predicate<? super net.sf.saxon.om.NodeInfo> predicate) {
        this.predicate = predicate;
    }

    public static NodeSelector of(java.util.function.Predicate<? super net.sf.saxon.om.NodeInfo> predicate) {
        return new NodeSelector(predicate);
    }

    @Override
    public boolean test(net.sf.saxon.om.NodeInfo node) {
        return predicate.test(node);
    }
}
