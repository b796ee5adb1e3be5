// Stand-in for the engine's single atomic iterator.
package net.sf.saxon.tree.iter;

import net.sf.saxon.value.AtomicValue;

public class SingleAtomicIterator implements AtomicIterator {

    private AtomicValue item;

    private SingleAtomicIterator(AtomicValue value) {
        this.item = value;
    }

    public static AtomicIterator makeIterator(AtomicValue value) {
        return new SingleAtomicIterator(value);
    }

    @Override
    public AtomicValue next() {
        AtomicValue result = item;
        item = null;
        return result;
    }
}

