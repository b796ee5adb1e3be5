// Stand-in for the engine's empty attribute map.
package net.sf.saxon.om;

public class EmptyAttributeMap implements AttributeMap {
    private static final EmptyAttributeMap THE_INSTANCE = new EmptyAttributeMap();

    public static EmptyAttributeMap getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public java.util.Iterator<AttributeInfo> iterator() {
        return java.util.Collections.emptyIterator();
    }
}
