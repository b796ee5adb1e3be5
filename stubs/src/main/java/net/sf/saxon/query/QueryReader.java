// Stand-in for the engine's reader of query text from a stream.
package net.sf.saxon.query;

import java.io.InputStream;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.z.IntPredicateProxy;

public class QueryReader {

    private QueryReader() {
    }

    public static String readInputStream(InputStream is, String encoding, IntPredicateProxy nameChecker)
            throws XPathException {
        // Throws here; Saxon decodes the stream's text.
        throw new UnsupportedOperationException("QueryReader.readInputStream");
    }
}
