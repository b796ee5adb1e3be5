// Stand-in for the engine's mode (a named set of template rules).
package net.sf.saxon.trans;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

public abstract class Mode {
    public static final StructuredQName UNNAMED_MODE_NAME = new StructuredQName("xsl", NamespaceUri.XSLT, "unnamed");
    private final StructuredQName modeName;

    public Mode(StructuredQName modeName) {
        this.modeName = modeName;
    }

    public StructuredQName getModeName() {
        return modeName;
    }
}
