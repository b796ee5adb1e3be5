// Stand-in for the engine's encode-for-uri helpers.
package net.sf.saxon.functions;

import net.sf.saxon.trans.XPathException;

public class EncodeForUri {
    public static void checkPercentEncoding(String uri) throws XPathException {
        throw new UnsupportedOperationException("EncodeForUri.checkPercentEncoding");
    }
}
