// Stand-in for the engine's stream result with its encoding and writer resolved.
package net.sf.saxon.serialize;

import net.sf.saxon.str.UnicodeWriter;
import net.sf.saxon.trans.XPathException;

public class ExpandedStreamResult {

    private boolean mustCloseAfterUse;

    public UnicodeWriter obtainUnicodeWriter() throws XPathException {
        throw new UnsupportedOperationException("ExpandedStreamResult.obtainUnicodeWriter");
    }

    /**
     * Always false here, because nothing in this stub sets the field.
     */
    public boolean isMustCloseAfterUse() {
        return mustCloseAfterUse;
    }
}
