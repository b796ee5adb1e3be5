// Stand-in for the engine's path map: the paths within documents that a query navigates.
package net.sf.saxon.expr.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.NodeTest;

public class PathMap {

    private final Expression expression;

    /**
     * Only the expression is stored; Saxon's constructor walks the expression and builds the path
     * map from it, which getContextDocumentRoot then reads.
     */
    public PathMap(Expression exp) {
        this.expression = exp;
    }

    public PathMapRoot getContextDocumentRoot() {
        throw new UnsupportedOperationException("PathMap.getContextDocumentRoot");
    }

    public static class PathMapNode {
        private final List<PathMapArc> arcs = new ArrayList<>();
        private boolean returnable;
        private boolean atomized;

        public PathMapArc[] getArcs() {
            return arcs.toArray(new PathMapArc[0]);
        }

        public boolean isReturnable() {
            return returnable;
        }

        public void setReturnable(boolean returnable) {
            this.returnable = returnable;
        }

        public boolean isAtomized() {
            return atomized;
        }

        public void setAtomized() {
            this.atomized = true;
        }
    }

    public static class PathMapRoot extends PathMapNode {
        /**
         * The root expression is ignored, unlike Saxon, which records it on the root node.
         */
        public PathMapRoot(Expression root) {
        }

        private boolean hasUnknownDependencies;

        public boolean hasUnknownDependencies() {
            return hasUnknownDependencies;
        }

        public void setHasUnknownDependencies() {
            this.hasUnknownDependencies = true;
        }
    }

    public static class PathMapArc {
        private final int axis;
        private final NodeTest test;
        private final PathMapNode target;

        public PathMapArc(int axis, NodeTest test, PathMapNode target) {
            this.axis = axis;
            this.test = test;
            this.target = target;
        }

        public int getAxis() {
            return axis;
        }

        public NodeTest getNodeTest() {
            return test;
        }

        public PathMapNode getTarget() {
            return target;
        }
    }

    public static class PathMapNodeSet extends HashSet<PathMapNode> {
        public PathMapNodeSet() {
        }

        public PathMapNodeSet(PathMapNode singleton) {
            add(singleton);
        }
    }
}
