// Stand-in for the engine's XSL template.
package net.sf.saxon.style;

public class XSLTemplate extends StyleElement {
    private net.sf.saxon.pattern.Pattern match;

    public net.sf.saxon.pattern.Pattern getMatch() {
        return match;
    }

    public void setMatch(net.sf.saxon.pattern.Pattern match) {
        this.match = match;
    }

    /**
     * Throws in this stub; Saxon compiles the template body at this point.
     */
    public void jitCompile(Compilation compilation, ComponentDeclaration decl) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XSLTemplate.jitCompile");
    }

    public net.sf.saxon.type.ItemType getContextItemTypeForTemplateRule() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("XSLTemplate.getContextItemTypeForTemplateRule");
    }
}
