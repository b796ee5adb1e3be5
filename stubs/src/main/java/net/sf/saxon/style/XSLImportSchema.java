// Stand-in for the engine's XSL import schema.
package net.sf.saxon.style;

public class XSLImportSchema extends StyleElement {
    public void readSchema() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XSLImportSchema.readSchema");
    }
}
