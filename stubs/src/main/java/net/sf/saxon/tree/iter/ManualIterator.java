// Stand-in for the engine's manual iterator: a focus whose item and position are set by hand.
package net.sf.saxon.tree.iter;

import java.util.function.Supplier;

import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;

public class ManualIterator implements FocusIterator {

    private Item item;
    private int position;
    private Supplier<Integer> lengthFinder;

    public ManualIterator() {
    }

    public ManualIterator(Item value, int position) {
        this.item = value;
        this.position = position;
    }

    public ManualIterator(Item value) {
        this(value, 1);
    }

    public void setContextItem(Item value) {
        this.item = value;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void incrementPosition() {
        position++;
    }

    public void setLengthFinder(Supplier<Integer> finder) {
        this.lengthFinder = finder;
    }

    @Override
    public Item next() {
        return null;
    }

    @Override
    public Item current() {
        return item;
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public int getLength() {
        if (lengthFinder == null) {
            throw new UnsupportedOperationException("ManualIterator.getLength");
        }
        return lengthFinder.get();
    }
}
