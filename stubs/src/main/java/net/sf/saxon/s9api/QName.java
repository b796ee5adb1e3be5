// Stand-in for the engine's Q name.
package net.sf.saxon.s9api;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

public class QName {

    private final StructuredQName sqName;

    public QName(StructuredQName qName) {
        this.sqName = qName;
    }

    public StructuredQName getStructuredQName() {
        return sqName;
    }

    public String getPrefix() {
        return sqName.getPrefix();
    }

    public NamespaceUri getNamespaceUri() {
        return sqName.getNamespaceUri();
    }

    public String getLocalName() {
        return sqName.getLocalPart();
    }

    public String getClarkName() {
        return sqName.getClarkName();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QName && sqName.equals(((QName) other).sqName);
    }

    @Override
    public int hashCode() {
        return sqName.hashCode();
    }

    @Override
    public String toString() {
        return sqName.getDisplayName();
    }
}

