// Stand-in for the engine's single item value.
package net.sf.saxon.s9api;

import java.util.Objects;

import net.sf.saxon.om.Item;

public abstract class XdmItem extends XdmValue {

    private final Item item;

    XdmItem(Item item) {
        super(null);
        this.item = item;
    }

    public Item getUnderlyingValue() {
        return item;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public XdmItem itemAt(int n) {
        if (n != 0) {
            throw new IndexOutOfBoundsException(n);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(item, ((XdmItem) o).item);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(item);
    }

    @Override
    public String toString() {
        return String.valueOf(item);
    }
}
