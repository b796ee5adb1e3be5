// Stand-in for the engine's qualified name value.
package net.sf.saxon.value;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

public abstract class QualifiedNameValue extends AtomicValue {

    public abstract StructuredQName getStructuredQName();

    public String getPrefix() {
        return getStructuredQName().getPrefix();
    }

    public NamespaceUri getNamespaceURI() {
        return getStructuredQName().getNamespaceUri();
    }

    public String getLocalName() {
        return getStructuredQName().getLocalPart();
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(getStructuredQName().getDisplayName());
    }
}
