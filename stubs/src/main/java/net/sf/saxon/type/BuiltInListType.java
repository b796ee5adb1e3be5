// Stand-in for the engine's built in list type.
package net.sf.saxon.type;

public class BuiltInListType implements ListType {

    public static final BuiltInListType ANY_URIS = new BuiltInListType(BuiltInAtomicType.ANY_URI);

    private final AtomicType itemType;

    private BuiltInListType(AtomicType itemType) {
        this.itemType = itemType;
    }

    @Override
    public SimpleType getItemType() {
        return itemType;
    }
}

