// Stand-in for the engine's tree model: a kind of tree implementation, mutable or not.
package net.sf.saxon.om;

public class TreeModel {

    public static final TreeModel TINY_TREE = new TreeModel("TinyTree", 1, false);
    public static final TreeModel LINKED_TREE = new TreeModel("LinkedTree", 0, true);

    private final String name;
    private final boolean mutable;

    public TreeModel(String name, int symbolicValue, boolean mutable) {
        this.name = name;
        this.mutable = mutable;
    }

    public boolean isMutable() {
        return mutable;
    }
}
