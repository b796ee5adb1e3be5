// Stand-in for the engine's key manager (xsl:key definitions and their indexes).
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;

public class KeyManager {
    private final Map<StructuredQName, KeyDefinitionSet> keys = new HashMap<>();

    /**
     * Does nothing here, while Saxon's manager discards the key indexes it has built for that
     * document.
     */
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

    public KeyDefinitionSet findKeyDefinition(net.sf.saxon.pattern.Pattern finder, net.sf.saxon.expr.Expression use,
                                              String collationName) {
        for (KeyDefinitionSet keySet : keys.values()) {
            for (KeyDefinition keyDef : keySet.getKeyDefinitions()) {
                // KeyDefinitionSet.getCollationName is fixed at null in these stubs, so only a
                // null collationName can match here.
                if (keyDef.getMatch() != null && keyDef.getMatch().isEqual(finder) && keyDef.getUse().isEqual(use)
                        && java.util.Objects.equals(collationName, keySet.getCollationName())) {
                    return keySet;
                }
            }
        }
        return null;
    }

    public int getNumberOfKeyDefinitions() {
        return keys.size();
    }

    public void addKeyDefinition(StructuredQName keyName, KeyDefinition keydef, boolean reusable,
                                 net.sf.saxon.Configuration config) throws XPathException {
        KeyDefinitionSet keySet = keys.get(keyName);
        if (keySet == null) {
            keySet = new KeyDefinitionSet(keyName, keys.size());
            keys.put(keyName, keySet);
        }
        keySet.addKeyDefinition(keydef);
    }
}
