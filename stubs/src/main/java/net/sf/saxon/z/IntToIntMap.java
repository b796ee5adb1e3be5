// Stand-in for the engine's int to int map.
package net.sf.saxon.z;

public interface IntToIntMap {
    void put(int key, int value);

    int get(int key);

    boolean find(int key);

    boolean remove(int key);

    int size();

    void clear();

    int getDefaultValue();

    void setDefaultValue(int defaultValue);

    IntIterator keyIterator();
}
