// Stand-in for the engine's local binding: a variable held in a slot of the local stack frame.
package net.sf.saxon.expr;

public interface LocalBinding extends Binding {

    default int getLocalSlotNumber() {
        throw new UnsupportedOperationException("LocalBinding.getLocalSlotNumber");
    }

    default void setIndexedVariable() {
    }

    default boolean isIndexedVariable() {
        return false;
    }
}
