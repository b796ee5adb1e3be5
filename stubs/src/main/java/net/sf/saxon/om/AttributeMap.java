// Stand-in for the engine's set of attributes of an element.
package net.sf.saxon.om;

import java.util.List;

public interface AttributeMap extends Iterable<AttributeInfo> {

    static AttributeMap fromList(List<AttributeInfo> list) {
        List<AttributeInfo> copy = List.copyOf(list);
        return copy::iterator;
    }
}
