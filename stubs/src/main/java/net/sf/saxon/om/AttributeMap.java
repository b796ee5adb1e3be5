// Stand-in for the engine's set of attributes of an element.
package net.sf.saxon.om;

import java.util.List;

public interface AttributeMap extends Iterable<AttributeInfo> {

    static AttributeMap fromList(List<AttributeInfo> list) {
        List<AttributeInfo> copy = List.copyOf(list);
        return copy::iterator;
    }

    default int size() {
        int n = 0;
        for (AttributeInfo ignored : this) {
            n++;
        }
        return n;
    }

    default AttributeMap put(AttributeInfo att) {
        List<AttributeInfo> list = new java.util.ArrayList<>();
        for (AttributeInfo a : this) {
            if (!(a.getNodeName().getLocalPart().equals(att.getNodeName().getLocalPart())
                    && a.getNodeName().hasURI(att.getNodeName().getNamespaceUri()))) {
                list.add(a);
            }
        }
        list.add(att);
        return fromList(list);
    }

    default String getValue(NamespaceUri uri, String local) {
        for (AttributeInfo att : this) {
            NodeName name = att.getNodeName();
            if (name.getLocalPart().equals(local) && name.hasURI(uri)) {
                return att.getValue();
            }
        }
        return null;
    }
}
