// Stand-in for the engine's iterator over the lines of a text resource.
package net.sf.saxon.tree.iter;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.URI;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntPredicateProxy;

public abstract class TextLinesIterator implements SequenceIterator {
    protected LineNumberReader reader;
    protected IntPredicateProxy checker;
    protected URI uri;

    protected void arrangeCleanup(Reader reader, XPathContext context) {
    }

    @Override
    public Item next() {
        try {
            String line = reader.readLine();
            if (line == null) {
                reader.close();
                return null;
            }
            for (int cp : line.codePoints().toArray()) {
                if (checker != null && !checker.matches(cp)) {
                    throw new UncheckedXPathException(new XPathException("Invalid XML character [x"
                            + Integer.toHexString(cp) + "] in line " + reader.getLineNumber() + " of " + uri, "FOUT1190"));
                }
            }
            return new StringValue(line);
        } catch (IOException e) {
            throw new UncheckedXPathException(new XPathException(e.getMessage(), "FOUT1170"));
        }
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException ignored) {
        }
    }
}
