// Stand-in for the engine's set of xsl:key definitions sharing a name.
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;

public class KeyDefinitionSet {
    private final StructuredQName keyName;
    private final List<KeyDefinition> definitions = new ArrayList<>();
    private String collationName;
    private boolean rangeKey;

    public KeyDefinitionSet(StructuredQName keyName) {
        this.keyName = keyName;
    }

    public StructuredQName getKeyName() {
        return keyName;
    }

    public void addKeyDefinition(KeyDefinition def) {
        definitions.add(def);
    }

    public List<KeyDefinition> getKeyDefinitions() {
        return definitions;
    }

    public void setCollationName(String name) {
        this.collationName = name;
    }

    public String getCollationName() {
        return collationName;
    }

    public void setRangeKey(boolean rangeKey) {
        this.rangeKey = rangeKey;
    }

    public boolean isRangeKey() {
        return rangeKey;
    }
}
