// Stand-in for the engine's namespace URI constants.
package net.sf.saxon.lib;

public final class NamespaceConstant {

    public static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String ERR = "http://www.w3.org/2005/xqt-errors";
    public static final String FN = "http://www.w3.org/2005/xpath-functions";
    public static final String CODEPOINT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    private NamespaceConstant() {
    }

    public static String getUriForConventionalPrefix(String prefix) {
        switch (prefix) {
            case "xml": return XML;
            case "xs": return "http://www.w3.org/2001/XMLSchema";
            case "xsi": return "http://www.w3.org/2001/XMLSchema-instance";
            case "fn": return FN;
            case "err": return ERR;
            case "math": return "http://www.w3.org/2005/xpath-functions/math";
            case "saxon": return "http://saxon.sf.net/";
            // Only these seven prefixes are known here. Saxon also maps further conventional
            // prefixes, such as map and array.
            default: return null;
        }
    }
}
