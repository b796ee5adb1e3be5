// Stand-in for the engine's type hierarchy (subtype tests between item types).
package net.sf.saxon.type;

import net.sf.saxon.Configuration;

public class TypeHierarchy {
    protected final Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }

    /**
     * Throws in this stub, whereas Saxon returns the Affinity between the two types.
     */
    public Affinity relationship(ItemType t1, ItemType t2) {
        throw new UnsupportedOperationException("TypeHierarchy.relationship");
    }

    public static SchemaType getNearestNamedType(SchemaType type) {
        while (type != null && type.isAnonymousType()) {
            type = type.getBaseType();
        }
        return type;
    }

    protected Affinity computeContentRelationship(ItemType t1, ItemType t2,
                                                  java.util.Optional<net.sf.saxon.z.IntSet> on1, java.util.Optional<net.sf.saxon.z.IntSet> on2) {
        throw new UnsupportedOperationException("TypeHierarchy.computeContentRelationship");
    }

    public Affinity schemaTypeRelationship(SchemaType s1, SchemaType s2) {
        throw new UnsupportedOperationException("TypeHierarchy.schemaTypeRelationship");
    }

    public boolean isSubType(ItemType subtype, ItemType supertype) {
        throw new UnsupportedOperationException("TypeHierarchy.isSubType");
    }
}
