package com.welromex.xsltextn.pedigree;

import net.sf.saxon.value.AtomicValue;

/**
 * Where a map or array sits in the structure it was reached from: the containing map or array,
 * and either the key (in a map) or the 0-based index (in an array, -1 otherwise).
 */
public class Pedigree {

    private final PedigreeValue container;
    private final AtomicValue key;
    /**
     * The index is -1 for map entries and for a root; the key is null for array members and for a
     * root.
     */
    private final int index;

    public Pedigree(PedigreeValue container, AtomicValue key, int index) {
        this.container = container;
        this.key = key;
        this.index = index;
    }

    public PedigreeValue getContainer() {
        return container;
    }

    public AtomicValue getKey() {
        return key;
    }

    public int getIndex() {
        return index;
    }
}
