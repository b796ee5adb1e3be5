// Stand-in for the engine's atomic values: a string, number or boolean result of Jaxen.
package net.sf.saxon.sxpath;

import java.util.Objects;

import net.sf.saxon.om.Item;

import org.jaxen.function.StringFunction;

final class AtomicItem implements Item {

    private final Object value;

    AtomicItem(Object value) {
        this.value = value;
    }

    Object getValue() {
        return value;
    }


    @Override
    public boolean equals(Object o) {
        return o instanceof AtomicItem && Objects.equals(((AtomicItem) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return StringFunction.evaluate(value, null);
    }
}
