// Stand-in for the engine's notation value.
package net.sf.saxon.value;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;

public class NotationValue extends QualifiedNameValue {
    private final StructuredQName qName;

    public NotationValue(String prefix, NamespaceUri uri, String localName) {
        this.qName = new StructuredQName(prefix, uri, localName);
    }

    @Override
    public StructuredQName getStructuredQName() {
        return qName;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.NOTATION;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotationValue && ((NotationValue) o).qName.equals(qName);
    }

    @Override
    public int hashCode() {
        return qName.hashCode();
    }
}
