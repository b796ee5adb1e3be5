// Stand-in for the engine's type hierarchy (subtype tests between item types).
package net.sf.saxon.type;

import net.sf.saxon.Configuration;

public class TypeHierarchy {
    private final Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }

    public boolean isSubType(ItemType subtype, ItemType supertype) {
        throw new UnsupportedOperationException("TypeHierarchy.isSubType");
    }
}
