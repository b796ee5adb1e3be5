// Stand-in for the engine's atomic type.
package net.sf.saxon.type;

public interface AtomicType extends ItemType {

    default boolean isOrdered(boolean optimistic) {
        return false;
    }

    default net.sf.saxon.om.StructuredQName getStructuredQName() {
        return null;
    }
}
