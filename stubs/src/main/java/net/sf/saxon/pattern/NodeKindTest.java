// Stand-in for the engine's node-kind test, e.g. element() or document-node().
package net.sf.saxon.pattern;


/**
 * Overrides neither test nor matches, so testing a node throws through NodeTest in this stub,
 * whereas Saxon's node-kind test accepts exactly the nodes of its kind.
 */
public class NodeKindTest extends NodeTest {

    public static final NodeKindTest ELEMENT = new NodeKindTest(1);
    public static final NodeKindTest DOCUMENT = new NodeKindTest(9);
    public static final NodeKindTest ATTRIBUTE = new NodeKindTest(2);
    public static final NodeKindTest TEXT = new NodeKindTest(3);
    public static final NodeKindTest PROCESSING_INSTRUCTION = new NodeKindTest(7);
    public static final NodeKindTest COMMENT = new NodeKindTest(8);
    public static final NodeKindTest NAMESPACE = new NodeKindTest(13);

    private final int kind;

    public static String describe(int kind) {
        switch (kind) {
            case 1: return "element";
            case 2: return "attribute";
            case 3: return "text";
            case 7: return "processing-instruction";
            case 8: return "comment";
            case 9: return "document-node";
            case 13: return "namespace";
            default: return "node";
        }
    }

    public NodeKindTest(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeKindTest && ((NodeKindTest) o).kind == kind;
    }

    @Override
    public int hashCode() {
        return kind;
    }

    public static NodeTest makeNodeKindTest(int kind) {
        switch (kind) {
            case 1: return ELEMENT;
            case 2: return ATTRIBUTE;
            case 3: return TEXT;
            case 7: return PROCESSING_INSTRUCTION;
            case 8: return COMMENT;
            case 9: return DOCUMENT;
            case 13: return NAMESPACE;
            default: throw new IllegalArgumentException("Unknown node kind " + kind);
        }
    }
}
