// Stand-in for the engine's navigator.
package net.sf.saxon.tree.util;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodePredicate;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;

public class Navigator {

    /**
     * Throws here; Saxon's Navigator.getPath returns a path expression locating the node.
     */
    public static String getPath(NodeInfo node) {
        throw new UnsupportedOperationException("Navigator.getPath");
    }

    /**
     * Throws here; Saxon computes the node's base URI.
     */
    public static String getBaseURI(NodeInfo node) {
        throw new UnsupportedOperationException("Navigator.getBaseURI");
    }

    public static AxisIterator filteredSingleton(NodeInfo node, NodePredicate test) {
        return node != null && test.test(node) ? SingleNodeIterator.makeIterator(node) : EmptyIterator.ofNodes();
    }

    public static String getInheritedAttributeValue(net.sf.saxon.om.NodeInfo node, net.sf.saxon.om.NamespaceUri uri, String local) {
        for (net.sf.saxon.om.NodeInfo n = node; n != null; n = n.getParent()) {
            String value = n.getAttributeValue(uri, local);
            if (value != null) {
                return value;
            }
        }
        return null;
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
            // Throws on the first call, unlike Saxon, which returns the nodes on the following
            // axis.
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
            // Throws as well; Saxon returns the preceding axis, adding ancestors when the flag is
            // set.
            throw new UnsupportedOperationException("Navigator.PrecedingEnumeration.next");
        }
    }

    public static int getNumberSimple(NodeInfo node, net.sf.saxon.expr.XPathContext context) {
        throw new UnsupportedOperationException("Navigator.getNumberSimple");
    }

    public static boolean isAncestorOrSelf(net.sf.saxon.om.NodeInfo a, net.sf.saxon.om.NodeInfo d) {
        net.sf.saxon.om.NodeInfo p = d;
        while (p != null) {
            if (p.equals(a)) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    public static class AncestorEnumeration implements AxisIterator {
        private NodeInfo next;

        public AncestorEnumeration(NodeInfo start, boolean includeSelf) {
            this.next = includeSelf ? start : start.getParent();
        }

        @Override
        public NodeInfo next() {
            NodeInfo n = next;
            if (n != null) {
                next = n.getParent();
            }
            return n;
        }
    }
}
