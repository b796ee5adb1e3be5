// Stand-in for the engine's type constants and tests.
package net.sf.saxon.type;

public final class Type {

    public static final ItemType ITEM_TYPE = new Kind("item()");
    public static final ItemType NODE_TYPE = new Kind("node()");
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
        return t1.equals(t2) ? t1 : AnyItemType.getInstance();
    }

    public static boolean isNodeType(ItemType type) {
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
}
