// Stand-in for the engine's key manager (xsl:key definitions and their indexes).
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;

public class KeyManager {
    private final Map<StructuredQName, KeyDefinitionSet> keys = new HashMap<>();

    public void clearDocumentIndexes(TreeInfo doc) {
    }

    public void exportKeys(net.sf.saxon.trace.ExpressionPresenter out, Map<net.sf.saxon.expr.Component, Integer> componentIdMap) throws XPathException {
        throw new UnsupportedOperationException("KeyManager.exportKeys");
    }

    public KeyDefinitionSet getKeyDefinitionSet(StructuredQName name) {
        return keys.get(name);
    }

    public KeyIndex obtainIndex(KeyDefinitionSet keySet, TreeInfo doc, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("KeyManager.obtainIndex");
    }
}
