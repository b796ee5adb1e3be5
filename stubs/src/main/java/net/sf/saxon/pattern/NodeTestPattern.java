// Stand-in for the engine's node test pattern.
package net.sf.saxon.pattern;

public class NodeTestPattern extends Pattern {

    private final NodeTest nodeTest;

    public NodeTestPattern(NodeTest test) {
        this.nodeTest = test;
    }

    public NodeTest getNodeTest() {
        return nodeTest;
    }
}
