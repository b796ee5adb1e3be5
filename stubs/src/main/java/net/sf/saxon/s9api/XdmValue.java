// Stand-in for the engine's sequence value: an ordered list of items.
package net.sf.saxon.s9api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class XdmValue {

    private final List<XdmItem> items;

    XdmValue(List<XdmItem> items) {
        this.items = items;
    }

    public static XdmValue wrap(Item item) {
        if (item == null) {
            return new XdmValue(Collections.emptyList());
        }
        return item instanceof NodeInfo ? new XdmNode((NodeInfo) item) : new XdmAtomicValue(item);
    }

    static XdmValue wrapAll(List<Item> items) {
        if (items.size() == 1) {
            return wrap(items.get(0));
        }
        List<XdmItem> wrapped = new ArrayList<>();
        for (Item item : items) {
            wrapped.add((XdmItem) wrap(item));
        }
        return new XdmValue(wrapped);
    }

    public static XdmValue wrap(net.sf.saxon.om.GroundedValue value) {
        if (value == null || value instanceof Item) {
            return wrap((Item) value);
        }
        return wrapAll(value.asList());
    }

    public net.sf.saxon.om.Sequence getUnderlyingValue() {

        List<Item> list = new ArrayList<>();
        for (XdmItem item : items) {
            list.add(item.getUnderlyingValue());
        }
        return net.sf.saxon.value.SequenceExtent.makeSequenceExtent(list);
    }

    public int size() {
        return items.size();
    }


    public XdmItem itemAt(int n) {
        return items.get(n);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (XdmItem item : items) {
            sb.append(sb.length() == 0 ? "" : " ").append(item);
        }
        return sb.toString();
    }
}
