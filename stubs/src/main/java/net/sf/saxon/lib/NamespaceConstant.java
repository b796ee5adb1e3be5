// Stand-in for the engine's namespace URI constants.
package net.sf.saxon.lib;

public final class NamespaceConstant {

    public static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String ERR = "http://www.w3.org/2005/xqt-errors";
    public static final String FN = "http://www.w3.org/2005/xpath-functions";
    public static final String CODEPOINT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    private NamespaceConstant() {
    }
}
