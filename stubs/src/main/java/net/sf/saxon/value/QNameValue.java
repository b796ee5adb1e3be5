// Stand-in for the engine's xs:QName value.
package net.sf.saxon.value;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class QNameValue extends QualifiedNameValue {

    private final StructuredQName qName;

    public QNameValue(StructuredQName qName) {
        this.qName = qName;
    }

    public String getLocalName() {
        return qName.getLocalPart();
    }

    public net.sf.saxon.om.NamespaceUri getNamespaceURI() {
        return qName.getNamespaceUri();
    }

    public String getPrefix() {
        return qName.getPrefix();
    }

    public StructuredQName getStructuredQName() {
        return qName;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.QNAME;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(qName.getDisplayName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QNameValue && ((QNameValue) o).qName.equals(qName);
    }

    @Override
    public int hashCode() {
        return qName.hashCode();
    }

    public QNameValue(String prefix, net.sf.saxon.om.NamespaceUri uri, String localName) {
        this(new StructuredQName(prefix, uri, localName));
    }

    public QNameValue(StructuredQName qName, net.sf.saxon.type.AtomicType type) {
        this(qName);
        this.typeLabel = type;
    }
}
