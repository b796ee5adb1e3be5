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

    default AttributeInfo itemAt(int index) {
        int i = 0;
        for (AttributeInfo att : this) {
            if (i++ == index) {
                return att;
            }
        }
        throw new IndexOutOfBoundsException("No attribute at index " + index);
    }

    default AttributeInfo get(NodeName name) {
        for (AttributeInfo att : this) {
            if (att.getNodeName().getLocalPart().equals(name.getLocalPart())
                    && att.getNodeName().hasURI(name.getNamespaceUri())) {
                return att;
            }
        }
        return null;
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

    default java.util.List<AttributeInfo> asList() {
        java.util.List<AttributeInfo> list = new java.util.ArrayList<>();
        for (AttributeInfo att : this) {
            list.add(att);
        }
        return list;
    }

    default AttributeInfo getByFingerprint(int fingerprint, NamePool namePool) {
        for (AttributeInfo att : this) {
            if (att.getNodeName().obtainFingerprint(namePool) == fingerprint) {
                return att;
            }
        }
        return null;
    }
}
