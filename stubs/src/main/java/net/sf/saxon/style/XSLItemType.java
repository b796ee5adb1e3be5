// Stand-in for the engine's XSL item type.
package net.sf.saxon.style;

public class XSLItemType extends StyleElement {
    public void indexTypeAlias(ComponentDeclaration decl, PrincipalStylesheetModule module) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XSLItemType.indexTypeAlias");
    }
}
