// Stand-in for the engine's xsl:function element of a stylesheet.
package net.sf.saxon.style;

public class XSLFunction extends StyleElement {

    @Override
    public void compileError(String message, String errorCode) {
        throw new UnsupportedOperationException("XSLFunction.compileError");
    }
}
