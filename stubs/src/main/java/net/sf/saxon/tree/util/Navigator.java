// Stand-in for the engine's navigator.
package net.sf.saxon.tree.util;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodePredicate;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;

public class Navigator {

    public static String getPath(NodeInfo node) {
        throw new UnsupportedOperationException("Navigator.getPath");
    }

    public static String getBaseURI(NodeInfo node) {
        throw new UnsupportedOperationException("Navigator.getBaseURI");
    }

    public static AxisIterator filteredSingleton(NodeInfo node, NodePredicate test) {
        return node != null && test.test(node) ? SingleNodeIterator.makeIterator(node) : EmptyIterator.ofNodes();
    }

    public static class AxisFilter implements AxisIterator {
        private final AxisIterator base;
        private final NodePredicate test;

        public AxisFilter(AxisIterator base, NodePredicate test) {
            this.base = base;
            this.test = test;
        }

        @Override
        public NodeInfo next() {
            NodeInfo n;
            while ((n = base.next()) != null && !test.test(n)) {
            }
            return n;
        }
    }

    public static class FollowingEnumeration implements AxisIterator {
        private final NodeInfo start;

        public FollowingEnumeration(NodeInfo start) {
            this.start = start;
        }

        @Override
        public NodeInfo next() {
            throw new UnsupportedOperationException("Navigator.FollowingEnumeration.next");
        }
    }

    public static class PrecedingEnumeration implements AxisIterator {
        private final NodeInfo start;
        private final boolean includeAncestors;

        public PrecedingEnumeration(NodeInfo start, boolean includeAncestors) {
            this.start = start;
            this.includeAncestors = includeAncestors;
        }

        @Override
        public NodeInfo next() {
            throw new UnsupportedOperationException("Navigator.PrecedingEnumeration.next");
        }
    }
}
