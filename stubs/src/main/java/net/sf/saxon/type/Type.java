// Stand-in for the engine's type constants and tests.
package net.sf.saxon.type;

public final class Type {

    public static final ItemType ITEM_TYPE = new Kind("item()");
    public static final ItemType NODE_TYPE = new Kind("node()");

    private Type() {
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
