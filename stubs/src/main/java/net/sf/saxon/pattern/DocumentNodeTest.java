// Stand-in for the engine's document node test.
package net.sf.saxon.pattern;

public class DocumentNodeTest extends NodeTest {
    private final NodeTest elementTest;

    public DocumentNodeTest(NodeTest elementTest) {
        this.elementTest = elementTest;
    }

    public NodeTest getElementTest() {
        return elementTest;
    }
}
