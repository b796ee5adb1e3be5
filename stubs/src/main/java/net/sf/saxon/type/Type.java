// Stand-in for the engine's type constants and tests.
package net.sf.saxon.type;

public final class Type {

    public static final ItemType ITEM_TYPE = new Kind("item()");
    public static final ItemType NODE_TYPE = new Kind("node()");
    public static final short NODE = 0;
    public static final short ELEMENT = 1;
    public static final short ATTRIBUTE = 2;
    public static final short TEXT = 3;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short COMMENT = 8;
    public static final short DOCUMENT = 9;
    public static final short NAMESPACE = 13;

    private Type() {
    }

    public static ItemType getCommonSuperType(ItemType t1, ItemType t2) {
        // Any two unequal types give item() in this stub, whereas Saxon finds the closest common
        // supertype, so xs:integer with xs:decimal gives xs:decimal.
        return t1.equals(t2) ? t1 : AnyItemType.getInstance();
    }

    public static boolean isSubType(AtomicType one, AtomicType two) {
        for (SchemaType t = one; t != null; t = t.getBaseType()) {
            if (t == two || t.isSameType(two)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPrimitiveAtomicType(int fingerprint) {
        throw new UnsupportedOperationException("Type.isPrimitiveAtomicType");
    }

    public static boolean isNodeType(ItemType type) {
        // Only the node() constant passes here, whereas Saxon accepts any node test, such as
        // element().
        return type == NODE_TYPE;
    }

    private static final class Kind implements ItemType {
        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static String displayTypeName(net.sf.saxon.om.Item item) {
        throw new UnsupportedOperationException("Type.displayTypeName");
    }

    public static boolean isGuaranteedComparable(BuiltInAtomicType t1, BuiltInAtomicType t2, boolean ordered) {
        throw new UnsupportedOperationException("Type.isGuaranteedComparable");
    }

    public static ItemType getCommonSuperType(ItemType t1, ItemType t2, TypeHierarchy th) {
        return getCommonSuperType(t1, t2);
    }

    public static boolean isGenerallyComparable(BuiltInAtomicType t1, BuiltInAtomicType t2, boolean ordered) {
        throw new UnsupportedOperationException("Type.isGenerallyComparable");
    }
}
