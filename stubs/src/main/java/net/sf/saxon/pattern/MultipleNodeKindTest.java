// Stand-in for the engine's multiple node kind test.
package net.sf.saxon.pattern;

public class MultipleNodeKindTest extends NodeTest {

    public static final MultipleNodeKindTest PARENT_NODE =
            new MultipleNodeKindTest(net.sf.saxon.type.UType.DOCUMENT.union(net.sf.saxon.type.UType.ELEMENT));
    public static final MultipleNodeKindTest CHILD_NODE =
            new MultipleNodeKindTest(net.sf.saxon.type.UType.ELEMENT.union(net.sf.saxon.type.UType.TEXT)
                    .union(net.sf.saxon.type.UType.COMMENT).union(net.sf.saxon.type.UType.PI));

    private final net.sf.saxon.type.UType uType;

    public MultipleNodeKindTest(net.sf.saxon.type.UType u) {
        this.uType = u;
    }

    public net.sf.saxon.type.UType getUType() {
        return uType;
    }
}
