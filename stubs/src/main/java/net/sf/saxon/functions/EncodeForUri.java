// Stand-in for the engine's encode-for-uri helpers.
package net.sf.saxon.functions;

import net.sf.saxon.trans.XPathException;

public class EncodeForUri {
    public static void checkPercentEncoding(String uri) throws XPathException {
        for (int i = 0; i < uri.length(); i++) {
            if (uri.charAt(i) == '%') {
                if (i + 2 >= uri.length() || Character.digit(uri.charAt(i + 1), 16) < 0
                        || Character.digit(uri.charAt(i + 2), 16) < 0) {
                    throw new XPathException("Invalid %-encoding in URI: " + uri, "FORG0001");
                }
            }
        }
    }
}
