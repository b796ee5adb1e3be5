// Stand-in for the engine's sequence iterator: next() gives null at the end.
package net.sf.saxon.om;

public interface SequenceIterator {

    Item next();

    default void close() {
    }
}
