// Stand-in for the engine's unchecked wrapper of an XPathException.
package net.sf.saxon.trans;

public class UncheckedXPathException extends RuntimeException {

    private final XPathException cause;

    public UncheckedXPathException(XPathException cause) {
        super(cause.getMessage(), cause);
        this.cause = cause;
    }

    public XPathException getXPathException() {
        return cause;
    }

    public UncheckedXPathException(Throwable cause) {
        this(cause instanceof XPathException ? (XPathException) cause : new XPathException(cause));
    }
}
