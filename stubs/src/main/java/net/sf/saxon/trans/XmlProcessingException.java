// Stand-in for the engine's processing incident that wraps an XPathException.
package net.sf.saxon.trans;

public class XmlProcessingException {
    private final XPathException exception;

    public XmlProcessingException(XPathException exception) {
        this.exception = exception;
    }

    public XPathException getXPathException() {
        return exception;
    }
}
