// Stand-in for the engine's set of xsl:key definitions sharing a name.
package net.sf.saxon.trans;

import java.util.List;

public class KeyDefinitionSet {
    public List<KeyDefinition> getKeyDefinitions() {
        return List.of();
    }

    public String getCollationName() {
        return null;
    }

    public boolean isRangeKey() {
        return false;
    }
}
