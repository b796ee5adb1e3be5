// Stand-in for the engine's UType: a set of primitive item kinds, held as a bit mask.
package net.sf.saxon.type;

public final class UType {

    public static final UType VOID = new UType(0);
    public static final UType DOCUMENT = new UType(1);
    public static final UType ELEMENT = new UType(1 << 1);
    public static final UType ATTRIBUTE = new UType(1 << 2);
    public static final UType TEXT = new UType(1 << 3);
    public static final UType COMMENT = new UType(1 << 4);
    public static final UType PI = new UType(1 << 5);
    public static final UType NAMESPACE = new UType(1 << 6);
    public static final UType STRING = new UType(1 << 7);
    public static final UType UNTYPED_ATOMIC = new UType(1 << 8);
    public static final UType ANY_URI = new UType(1 << 9);
    public static final UType DECIMAL = new UType(1 << 10);
    public static final UType DOUBLE = new UType(1 << 11);
    public static final UType FLOAT = new UType(1 << 12);
    public static final UType BOOLEAN = new UType(1 << 13);
    public static final UType OTHER_ATOMIC = new UType(1 << 14);
    public static final UType FUNCTION = new UType(1 << 15);
    public static final UType EXTENSION = new UType(1 << 16);

    public static final UType ANY_NODE = DOCUMENT.union(ELEMENT).union(ATTRIBUTE).union(TEXT).union(COMMENT)
            .union(PI).union(NAMESPACE);
    public static final UType PARENT_NODE_KINDS = DOCUMENT.union(ELEMENT);
    public static final UType NUMERIC = DECIMAL.union(DOUBLE).union(FLOAT);
    public static final UType STRING_LIKE = STRING.union(UNTYPED_ATOMIC).union(ANY_URI);
    public static final UType ANY_ATOMIC = STRING_LIKE.union(NUMERIC).union(BOOLEAN).union(OTHER_ATOMIC);
    public static final UType ANY = ANY_NODE.union(ANY_ATOMIC).union(FUNCTION).union(EXTENSION);

    private final int bits;

    public UType(int bits) {
        this.bits = bits;
    }

    public UType union(UType other) {
        return new UType(bits | other.bits);
    }

    public UType intersection(UType other) {
        return new UType(bits & other.bits);
    }

    public boolean overlaps(UType other) {
        return (bits & other.bits) != 0;
    }

    public boolean subsumes(UType other) {
        return (bits & other.bits) == other.bits;
    }

    public ItemType toItemType() {
        // Throws in this stub, whereas Saxon returns the item type that matches this set of kinds.
        throw new UnsupportedOperationException("UType.toItemType");
    }

    public static boolean isPossiblyComparable(UType t1, UType t2, boolean ordered) {
        throw new UnsupportedOperationException("UType.isPossiblyComparable");
    }

    public static boolean isGenerallyComparable(UType t1, UType t2) {
        throw new UnsupportedOperationException("UType.isGenerallyComparable");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UType && ((UType) o).bits == bits;
    }

    @Override
    public int hashCode() {
        return bits;
    }
}
