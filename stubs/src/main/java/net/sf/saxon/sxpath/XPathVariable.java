// Stand-in for the engine's variable declared in a free-standing XPath static context.
package net.sf.saxon.sxpath;

import net.sf.saxon.om.StructuredQName;

public final class XPathVariable {
    private final StructuredQName name;

    private XPathVariable(StructuredQName name) {
        this.name = name;
    }

    public static XPathVariable make(StructuredQName name) {
        return new XPathVariable(name);
    }

    public StructuredQName getVariableQName() {
        return name;
    }
}
