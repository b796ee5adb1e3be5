// Stand-in for the engine's pool of loaded documents, keyed by URI.
package net.sf.saxon.om;

import java.util.HashMap;
import java.util.Map;

public class DocumentPool {
    private final Map<DocumentKey, TreeInfo> documentNameMap = new HashMap<>();

    public void add(TreeInfo doc, String uri) {
        documentNameMap.put(new DocumentKey(uri), doc);
    }

    public String getDocumentURI(NodeInfo doc) {
        for (Map.Entry<DocumentKey, TreeInfo> e : documentNameMap.entrySet()) {
            if (e.getValue().getRootNode().equals(doc)) {
                return e.getKey().toString();
            }
        }
        return null;
    }

    public TreeInfo discard(TreeInfo doc) {
        documentNameMap.values().remove(doc);
        return doc;
    }
}
