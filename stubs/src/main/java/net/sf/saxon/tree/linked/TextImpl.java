// Stand-in for the engine's text impl.
package net.sf.saxon.tree.linked;

public class TextImpl extends NodeImpl {

    private final net.sf.saxon.str.UnicodeString content;

    public TextImpl(net.sf.saxon.str.UnicodeString content) {
        this.content = content;
    }

    @Override
    public int getNodeKind() {
        return net.sf.saxon.type.Type.TEXT;
    }

    @Override
    public net.sf.saxon.str.UnicodeString getUnicodeStringValue() {
        return content;
    }
}
