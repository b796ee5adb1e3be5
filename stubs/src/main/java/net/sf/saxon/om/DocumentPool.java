// Stand-in for the engine's pool of loaded documents.
package net.sf.saxon.om;

public class DocumentPool {
    public String getDocumentURI(NodeInfo doc) {
        // Always null here; Saxon's gives the URI the document was pooled under.
        return null;
    }

    public TreeInfo discard(TreeInfo doc) {
        return doc;
    }
}
