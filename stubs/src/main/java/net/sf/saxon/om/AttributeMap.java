// Stand-in for the engine's set of attributes of an element.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

public interface AttributeMap extends Iterable<AttributeInfo> {

    default int size() {
        return asList().size();
    }

    default List<AttributeInfo> asList() {
        List<AttributeInfo> list = new ArrayList<>();
        forEach(list::add);
        return list;
    }

    static AttributeMap fromList(List<AttributeInfo> list) {
        List<AttributeInfo> copy = List.copyOf(list);
        return copy::iterator;
    }
}
