// Stand-in for the engine's item() type.
package net.sf.saxon.type;

public final class AnyItemType implements ItemType {

    private static final AnyItemType THE_INSTANCE = new AnyItemType();

    private AnyItemType() {
    }

    public static AnyItemType getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean matches(net.sf.saxon.om.Item item, TypeHierarchy th) {
        return true;
    }

    @Override
    public String toString() {
        return "item()";
    }
}
