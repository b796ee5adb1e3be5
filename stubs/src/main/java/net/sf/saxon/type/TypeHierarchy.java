// Stand-in for the engine's type hierarchy (subtype tests between item types).
package net.sf.saxon.type;

import net.sf.saxon.Configuration;

public class TypeHierarchy {
    private final Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public boolean isSubType(ItemType subtype, ItemType supertype) {
        if (subtype.equals(supertype) || supertype instanceof AnyItemType) {
            return true;
        }
        if (subtype instanceof BuiltInAtomicType) {
            BuiltInAtomicType base = ((BuiltInAtomicType) subtype).getBaseType();
            return base != null && isSubType(base, supertype);
        }
        return false;
    }
}
