// Stand-in for the engine's tiny-tree attribute node.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeInfo;

public class TinyAttributeImpl implements NodeInfo {
    private final boolean defaulted;

    /**
     * Takes the flag directly; the engine's reads it from the tree.
     */
    public TinyAttributeImpl(boolean defaulted) {
        this.defaulted = defaulted;
    }

    public boolean isDefaultedAttribute() {
        return defaulted;
    }
}
