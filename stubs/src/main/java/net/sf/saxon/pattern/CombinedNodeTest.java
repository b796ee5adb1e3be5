// Stand-in for the engine's combined node test.
package net.sf.saxon.pattern;

public class CombinedNodeTest extends NodeTest {
    private final NodeTest nodetest1;
    private final int operator;
    private final NodeTest nodetest2;

    public CombinedNodeTest(NodeTest nt1, int operator, NodeTest nt2) {
        this.nodetest1 = nt1;
        this.operator = operator;
        this.nodetest2 = nt2;
    }

    public void addTypeDetails(net.sf.saxon.ma.map.DictionaryMap map) {
        // Throws UnsupportedOperationException in this stub, whereas Saxon records the combined
        // test's details in the map.
        throw new UnsupportedOperationException("CombinedNodeTest.addTypeDetails");
    }
}
