// Stand-in for the engine's index built for a key over one document.
package net.sf.saxon.trans;

import java.util.Map;

public class KeyIndex {
    private final Map<?, ?> underlyingMap;

    public KeyIndex(Map<?, ?> underlyingMap) {
        this.underlyingMap = underlyingMap;
    }

    public Map<?, ?> getUnderlyingMap() {
        return underlyingMap;
    }
}
