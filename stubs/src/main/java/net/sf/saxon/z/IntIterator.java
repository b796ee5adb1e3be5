// Stand-in for the engine's iterator over int values.
package net.sf.saxon.z;

public interface IntIterator {
    boolean hasNext();

    int next();
}
