// Stand-in for the engine's set of xsl:key definitions sharing a name.
package net.sf.saxon.trans;

import java.util.List;

public class KeyDefinitionSet {
    public List<KeyDefinition> getKeyDefinitions() {
        return definitions;
    }

    public String getCollationName() {
        // Fixed at null here, whereas Saxon's set reports the collation name used by its key
        // definitions.
        return null;
    }

    public boolean isRangeKey() {
        return false;
    }

    private net.sf.saxon.om.StructuredQName keyName;
    private int keySetNumber;
    private final java.util.List<KeyDefinition> definitions = new java.util.ArrayList<>();

    public KeyDefinitionSet() {
    }

    public KeyDefinitionSet(net.sf.saxon.om.StructuredQName keyName, int keySetNumber) {
        this.keyName = keyName;
        this.keySetNumber = keySetNumber;
    }

    public net.sf.saxon.om.StructuredQName getKeyName() {
        return keyName;
    }

    public void addKeyDefinition(KeyDefinition keyDef) {
        definitions.add(keyDef);
    }
}
