// Stand-in for the engine's mutable document info.
package net.sf.saxon.om;

public interface MutableDocumentInfo extends MutableNodeInfo {

    default void resetIndexes() {
    }
}
